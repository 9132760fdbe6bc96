package com.example.newbieguard.listeners;

import com.example.newbieguard.managers.ProtectionManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class JoinListener implements Listener {

    private final ProtectionManager manager;

    public JoinListener(ProtectionManager manager) {
        this.manager = manager;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Starts a new player's protection, or resumes the time saved when a returning player quit.
        manager.handleJoin(event.getPlayer());
    }
}
