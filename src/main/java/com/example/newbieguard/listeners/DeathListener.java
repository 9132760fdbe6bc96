package com.example.newbieguard.listeners;

import com.example.newbieguard.managers.ProtectionManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

public final class DeathListener implements Listener {

    private final ProtectionManager manager;

    public DeathListener(ProtectionManager manager) {
        this.manager = manager;
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        // Returns early for unprotected players, and for everyone when keepInventoryOnDeath() is
        // false; those deaths keep the normal drops.
        if (!manager.isProtected(player) || !manager.keepInventoryOnDeath()) {
            return;
        }
        event.setKeepInventory(true);
        // Kept items stay in the inventory; clearing the drops stops them being duplicated on the ground.
        event.getDrops().clear();
    }
}
