// Stand-in for the Folia/Paper API (see README): only what NewbieGuard calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.Server;

public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String permission);

    Server getServer();
}
