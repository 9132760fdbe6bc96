/*
 * Wires the plugin together when the server enables it: it builds one ProtectionManager and shares
 * it with the join, quit, damage and death listeners and the newbie command. The same
 * DamageListener instance is also given to QuitListener, so a player's message cooldown can be
 * dropped when they leave. On disable the manager saves active timers.
 */
package com.example.newbieguard;

import com.example.newbieguard.commands.NewbieCommand;
import com.example.newbieguard.listeners.DamageListener;
import com.example.newbieguard.listeners.DeathListener;
import com.example.newbieguard.listeners.JoinListener;
import com.example.newbieguard.listeners.QuitListener;
import com.example.newbieguard.managers.ProtectionManager;

import org.bukkit.plugin.java.JavaPlugin;

public final class NewbieGuardPlugin extends JavaPlugin {

    private ProtectionManager protectionManager;

    @Override
    public void onEnable() {
        // Writes the bundled config only when none exists yet, and it runs before any component
        // reads settings.
        saveDefaultConfig();

        this.protectionManager = new ProtectionManager(this);
        DamageListener damageListener = new DamageListener(this, protectionManager);

        getServer().getPluginManager().registerEvents(new JoinListener(protectionManager), this);
        getServer().getPluginManager().registerEvents(new QuitListener(protectionManager, damageListener), this);
        getServer().getPluginManager().registerEvents(damageListener, this);
        getServer().getPluginManager().registerEvents(new DeathListener(protectionManager), this);

        NewbieCommand newbieCommand = new NewbieCommand(protectionManager);
        getCommand("newbie").setExecutor(newbieCommand);
        getCommand("newbie").setTabCompleter(newbieCommand);

        getLogger().info("NewbieGuard enabled (Folia).");
    }

    @Override
    public void onDisable() {
        // The field stays null if onEnable failed before creating the manager.
        if (protectionManager != null) {
            protectionManager.shutdown();
        }
        getLogger().info("NewbieGuard disabled.");
    }

    public ProtectionManager getProtectionManager() {
        return protectionManager;
    }
}
