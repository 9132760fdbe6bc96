// Stand-in for the Folia/Paper API (see README): only what NewbieGuard calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
