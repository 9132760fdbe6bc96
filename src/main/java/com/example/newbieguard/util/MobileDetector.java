/*
 * Treats a player as mobile when the Floodgate API, reached through reflection, reports their
 * UUID, or else when the UUID's most significant bits are zero.
 */
package com.example.newbieguard.util;

import java.util.UUID;

import org.bukkit.entity.Player;

public final class MobileDetector {

    private MobileDetector() {}

    public static boolean isMobile(Player player) {
        UUID uuid = player.getUniqueId();
        if (isFloodgatePlayer(uuid)) {
            return true;
        }
        // Bedrock/Geyser players using Floodgate often have a UUID with zero most significant bits.
        return uuid.getMostSignificantBits() == 0L;
    }

    private static boolean isFloodgatePlayer(UUID uuid) {
        try {
            Class<?> api = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            Object instance = api.getMethod("getInstance").invoke(null);
            if (instance == null) {
                return false;
            }
            return (boolean) api.getMethod("isFloodgatePlayer", UUID.class).invoke(instance, uuid);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
