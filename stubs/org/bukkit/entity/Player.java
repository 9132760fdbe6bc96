// Stand-in for the Folia/Paper API (see README): only what NewbieGuard calls.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.projectiles.ProjectileSource;

public interface Player extends Entity, CommandSender, ProjectileSource {
    UUID getUniqueId();

    boolean isOnline();

    boolean hasPlayedBefore();

    PersistentDataContainer getPersistentDataContainer();

    EntityScheduler getScheduler();
}
