/*
 * On quit, saves the player's remaining protection through the manager and removes their
 * blocked-attack message cooldown.
 */
package com.example.newbieguard.listeners;

import com.example.newbieguard.managers.ProtectionManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public final class QuitListener implements Listener {

    private final ProtectionManager manager;
    private final DamageListener damageListener;

    public QuitListener(ProtectionManager manager, DamageListener damageListener) {
        this.manager = manager;
        this.damageListener = damageListener;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Persist the remaining timer instead of running it offline.
        manager.handleQuit(event.getPlayer());
        // Runs after handleQuit, because the cooldown entry is not needed once the player is
        // offline.
        damageListener.clearCooldown(event.getPlayer().getUniqueId());
    }
}
