// Stand-in for the Folia/Paper API (see README): only what NewbieGuard calls.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
