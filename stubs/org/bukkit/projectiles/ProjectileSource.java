// Stand-in for the Folia/Paper API (see README): only what NewbieGuard calls.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
