/*
 * Blocks player-versus-player damage, dealt directly or by a player-shot projectile, when the
 * victim is protected. Before that check, an attacker who is protected loses protection if
 * remove-on-attack is set, whether or not the victim is protected. Attackers holding the bypass
 * permission get through. A blocked attacker is told at most once per 3 seconds, tracked per
 * player UUID.
 */
package com.example.newbieguard.listeners;

import com.example.newbieguard.NewbieGuardPlugin;
import com.example.newbieguard.managers.ProtectionManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.projectiles.ProjectileSource;

public final class DamageListener implements Listener {

    private final NewbieGuardPlugin plugin;
    private final ProtectionManager manager;
    /**
     * Keyed by attacker UUID with the time of the last blocked-attack message; a concurrent map
     * because events may arrive on different region threads.
     */
    private final Map<UUID, Long> messageCooldown = new ConcurrentHashMap<>();
    private static final long MESSAGE_COOLDOWN_MILLIS = 3000L;

    public DamageListener(NewbieGuardPlugin plugin, ProtectionManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    /**
     * Events that another handler has already cancelled are skipped entirely.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }

        Player attacker = resolveAttacker(event);
        // Ignores damage from non-player sources and self-hits, such as a player's own arrow.
        if (attacker == null || attacker.equals(victim)) {
            return;
        }

        // If configured, an attack by a protected player ends their own protection.
        if (manager.isProtected(attacker) && manager.removeOnAttack()) {
            manager.removeProtection(attacker, "protection-removed-attack");
        }

        // Only block damage onto players who are currently protected.
        if (!manager.isProtected(victim)) {
            return;
        }

        // Read on every hit, with newbie.bypass used when the key is unset.
        String bypassPerm = plugin.getConfig().getString("bypass-permission", "newbie.bypass");
        if (attacker.hasPermission(bypassPerm)) {
            return;
        }

        event.setCancelled(true);
        notifyAttacker(attacker);
    }

    private Player resolveAttacker(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player player) {
            return player;
        }
        // Only a projectile whose shooter is a player counts; a mob or block shooter gives null.
        if (event.getDamager() instanceof Projectile projectile) {
            ProjectileSource source = projectile.getShooter();
            if (source instanceof Player shooter) {
                return shooter;
            }
        }
        return null;
    }

    /**
     * Called by QuitListener so stale entries do not build up.
     */
    public void clearCooldown(UUID playerId) {
        messageCooldown.remove(playerId);
    }

    private void notifyAttacker(Player attacker) {
        long now = System.currentTimeMillis();
        Long last = messageCooldown.get(attacker.getUniqueId());
        // Example: a message sent at 0 ms suppresses one at 2500 ms, while a hit at 3000 ms sends
        // again.
        if (last != null && now - last < MESSAGE_COOLDOWN_MILLIS) {
            return;
        }
        messageCooldown.put(attacker.getUniqueId(), now);
        attacker.sendMessage(manager.blockedAttackMessage());
    }
}
