// Stand-in for the Folia/Paper API (see README): only what NewbieGuard calls.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    ProjectileSource getShooter();
}
