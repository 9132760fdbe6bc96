// Stand-in for the Folia/Paper API (see README): only what NewbieGuard calls.
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String key;

    /**
     * Bukkit also rejects invalid key characters; this stub does not.
     */
    public NamespacedKey(Plugin plugin, String key) {
        this.key = plugin.getName().toLowerCase(Locale.ROOT) + ":" + key;
    }

    @Override
    public String toString() {
        return key;
    }
}
