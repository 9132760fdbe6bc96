package com.example.newbieguard.managers;

import com.example.newbieguard.NewbieGuardPlugin;
import com.example.newbieguard.util.MobileDetector;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class ProtectionManager {

    private final NewbieGuardPlugin plugin;
    private final NamespacedKey remainingKey;
    private final NamespacedKey totalKey;
    private final LegacyComponentSerializer legacy = LegacyComponentSerializer.legacyAmpersand();
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    /**
     * Keyed by UUID; a session exists only while its timer task runs and the player is online.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    public ProtectionManager(NewbieGuardPlugin plugin) {
        this.plugin = plugin;
        this.remainingKey = new NamespacedKey(plugin, "newbie_remaining_millis");
        this.totalKey = new NamespacedKey(plugin, "newbie_total_millis");
    }

    private static final class Session {
        /**
         * Wall-clock deadline, so ticks that arrive late never stretch the protection.
         */
        long deadline;        // epoch millis when protection ends
        long totalMillis;     // total duration the timer was set to (for the bossbar %)
        boolean actionBar;    // true = action bar, false = boss bar
        BossBar bossBar;
        ScheduledTask task;
    }

    // ---------- config helpers ----------

    private long durationMillis() {
        // Example: 60 minutes gives 3,600,000 ms.
        return plugin.getConfig().getLong("protection-duration-minutes", 60) * 60_000L;
    }

    public long defaultMinutes() {
        return plugin.getConfig().getLong("protection-duration-minutes", 60);
    }

    public boolean removeOnAttack() {
        return plugin.getConfig().getBoolean("remove-on-attack", true);
    }

    public boolean keepInventoryOnDeath() {
        return plugin.getConfig().getBoolean("keep-inventory-on-death", true);
    }

    private boolean useActionBar(Player player) {
        String mode = plugin.getConfig().getString("display-mode", "auto").toLowerCase(Locale.ROOT);
        return switch (mode) {
            case "actionbar" -> true;
            case "bossbar" -> false;
            default -> MobileDetector.isMobile(player); // auto
        };
    }

    private long greenThresholdMillis() {
        return plugin.getConfig().getLong("bossbar.green-threshold-minutes", 10) * 60_000L;
    }

    private long yellowThresholdMillis() {
        return plugin.getConfig().getLong("bossbar.yellow-threshold-minutes", 5) * 60_000L;
    }

    private Component msg(String path, Map<String, String> placeholders) {
        // A missing message path yields an empty component rather than failing.
        String raw = plugin.getConfig().getString("messages." + path, "");
        for (Map.Entry<String, String> e : placeholders.entrySet()) {
            raw = raw.replace("{" + e.getKey() + "}", e.getValue());
        }
        return legacy.deserialize(raw);
    }

    // ---------- persistent storage ----------

    private long readLong(Player player, NamespacedKey key) {
        Long v = player.getPersistentDataContainer().get(key, PersistentDataType.LONG);
        // Absent key reads as 0, which handleJoin treats as no time left.
        return v == null ? 0L : v;
    }

    private void writeState(Player player, long remaining, long total) {
        PersistentDataContainer pdc = player.getPersistentDataContainer();
        pdc.set(remainingKey, PersistentDataType.LONG, remaining);
        pdc.set(totalKey, PersistentDataType.LONG, total);
    }

    private void clearState(Player player) {
        PersistentDataContainer pdc = player.getPersistentDataContainer();
        pdc.remove(remainingKey);
        pdc.remove(totalKey);
    }

    // ---------- lifecycle ----------

    /**
     * Called when a player joins the server. Handles both first-time joins and
     * returning players whose timer was paused during their logout.
     */
    public void handleJoin(Player player) {
        // Brand-new players get the full configured duration and the start message.
        if (!player.hasPlayedBefore()) {
            // First-time joiner: a fresh, full protection period.
            long total = durationMillis();
            startProtection(player, total, total, true);
            return;
        }

        long remaining = readLong(player, remainingKey);
        if (remaining > 0) {
            long total = readLong(player, totalKey);
            // Older data may lack a total; using at least the remaining time keeps the boss bar
            // ratio at or below 1.
            if (total <= 0) {
                total = Math.max(remaining, durationMillis());
            }
            // Restored sessions are not announced again.
            startProtection(player, remaining, total, false);
        } else if (player.getPersistentDataContainer().has(remainingKey, PersistentDataType.LONG)
                || player.getPersistentDataContainer().has(totalKey, PersistentDataType.LONG)) {
            // Stale state with no time left — just clean it up.
            clearState(player);
        }
    }

    /** Grants protection on the target player's own scheduler (Folia-safe). */
    public void grantProtectionSafe(Player target, long minutes) {
        // Folia requires touching the player from its own scheduler; commands may run on another
        // thread.
        target.getScheduler().run(plugin, t -> grantProtection(target, minutes), null);
    }

    /** Removes protection on the target player's own scheduler (Folia-safe). */
    public void removeProtectionSafe(Player target, String reasonMessagePath) {
        target.getScheduler().run(plugin, t -> removeProtection(target, reasonMessagePath), null);
    }

    /**
     * Grants a new full protection period of {@code minutes}.
     * Replaces any existing session — including one restored from storage.
     * Must be called on the player's region thread.
     */
    public void grantProtection(Player player, long minutes) {
        // Cancels the old task first so two tasks never tick one player.
        Session existing = sessions.remove(player.getUniqueId());
        if (existing != null) {
            if (existing.task != null) {
                existing.task.cancel();
            }
            hideBar(player, existing);
        }
        long total = minutes * 60_000L;
        startProtection(player, total, total, true);
    }

    private void startProtection(Player player, long remaining, long total, boolean announce) {
        // Zero or negative remaining starts nothing, leaving any stored state untouched.
        if (remaining <= 0) {
            return;
        }

        long now = System.currentTimeMillis();
        Session session = new Session();
        session.totalMillis = total;
        session.deadline = now + remaining;
        session.actionBar = useActionBar(player);

        if (!session.actionBar) {
            session.bossBar = BossBar.bossBar(
                    Component.empty(),
                    1.0f,
                    BossBar.Color.GREEN,
                    BossBar.Overlay.PROGRESS
            );
        }

        // Stored before the first display and before scheduling so tick finds the session
        // immediately.
        sessions.put(player.getUniqueId(), session);
        writeState(player, remaining, total);

        if (!session.actionBar) {
            player.showBossBar(session.bossBar);
        }
        updateDisplay(player, session);

        if (announce) {
            long minutes = remaining / 60_000L;
            player.sendMessage(msg("protection-start", Map.of("duration", String.valueOf(minutes))));
        }

        // Both delays are 20 ticks, about one second; the empty retired callback means nothing
        // runs if the player entity is removed.
        session.task = player.getScheduler().runAtFixedRate(plugin, scheduledTask -> tick(player), () -> {
        }, 20L, 20L);
    }

    /** Runs on the player's region thread once per second. */
    private void tick(Player player) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }
        // After logout the scheduled task may still fire once; cancel it here and leave
        // persistence to handleQuit.
        if (!player.isOnline()) {
            // Player slipped offline mid-tick; the quit listener handles persistence.
            if (session.task != null) {
                session.task.cancel();
            }
            return;
        }

        long remaining = session.deadline - System.currentTimeMillis();
        if (remaining <= 0) {
            expire(player);
            return;
        }

        // Persist every tick so a crash loses at most about a second of progress.
        writeState(player, remaining, session.totalMillis);
        updateDisplay(player, session);
    }

    private void updateDisplay(Player player, Session session) {
        long remaining = Math.max(0, session.deadline - System.currentTimeMillis());
        Component name = buildBossBarName(remaining);

        if (session.actionBar) {
            player.sendActionBar(name);
            return;
        }

        session.bossBar.name(name);
        long total = session.totalMillis;
        // Clamped to 0..1 because the boss bar rejects values outside that range; a zero total
        // shows an empty bar.
        float progress = total <= 0 ? 0f : Math.max(0f, Math.min(1f, (float) remaining / total));
        session.bossBar.progress(progress);

        BossBar.Color color;
        // Thresholds are strict: exactly 10 minutes left is already yellow with the defaults.
        if (remaining > greenThresholdMillis()) {
            color = BossBar.Color.GREEN;
        } else if (remaining > yellowThresholdMillis()) {
            color = BossBar.Color.YELLOW;
        } else {
            color = BossBar.Color.RED;
        }
        // Only updates on change to avoid resending the bar colour every second.
        if (session.bossBar.color() != color) {
            session.bossBar.color(color);
        }
    }

    /**
     * Builds the boss bar text dynamically from the configured format, coloring the
     * {time} value with a gradient that mirrors the remaining-time color. The static
     * label keeps a fixed calm gradient so the chosen time color really stands out.
     */
    private Component buildBossBarName(long remaining) {
        // Muted, readable lavender-blue; kept off the time colors below.
        String labelGradient = "#e0eafc:#8ec5fc";

        // Gradient mirrors the remaining time, matching the bar color tiers.
        String timeGradient;
        if (remaining > greenThresholdMillis()) {
            timeGradient = "#a8ff78:#5ef2c0:#78ffd6"; // green mint
        } else if (remaining > yellowThresholdMillis()) {
            timeGradient = "#f6d365:#fcb583:#fda085"; // warm amber
        } else {
            timeGradient = "#ffb6c1:#ff8a9b:#ff5858"; // soft crimson
        }

        String raw = plugin.getConfig().getString("messages.bossbar-format",
                "PvP Protection — Time left {time}");

        // Strip legacy color codes (config may still carry &-codes, which MiniMessage
        // would otherwise show literally). Gradients provide the coloring instead.
        raw = raw.replaceAll("&[0-9a-fk-orA-FK-OR]", "");

        // Numeric placeholders are inserted before MiniMessage parsing; the time text
        // is escaped defensively.
        raw = raw.replace("{minutes}", String.valueOf(remaining / 60_000L))
                 .replace("{seconds}", String.valueOf((remaining / 1000) % 60));

        String timeText = miniMessage.escapeTags(formatTime(remaining));

        // Build the bar as independent gradient segments: calm label + dynamic time.
        // <!bold> = not bold, <!italic> = not italic.
        StringBuilder mm = new StringBuilder("<!bold><!italic>");
        // Only the first {time} is coloured; a later one stays as literal text in the suffix.
        int idx = raw.indexOf("{time}");
        if (idx >= 0) {
            String prefix = miniMessage.escapeTags(raw.substring(0, idx));
            String suffix = miniMessage.escapeTags(raw.substring(idx + "{time}".length()));
            mm.append("<gradient:").append(labelGradient).append('>').append(prefix).append("</gradient>");
            mm.append("<gradient:").append(timeGradient).append('>').append(timeText).append("</gradient>");
            mm.append("<gradient:").append(labelGradient).append('>').append(suffix).append("</gradient>");
        } else {
            // No {time} placeholder in the config: fall back to a single calm gradient.
            mm.append("<gradient:").append(labelGradient).append('>')
                    .append(miniMessage.escapeTags(raw))
                    .append("</gradient>");
        }

        return miniMessage.deserialize(mm.toString());
    }

    /** Formats a remaining duration so the final minute is counted in seconds. */
    private String formatTime(long remainingMillis) {
        // Rounds up: 59,001 ms shows "60s" and 1 ms shows "1s", so "0s" appears only once time is
        // fully gone.
        long totalSeconds = (remainingMillis + 999) / 1000; // round up so it never hits 0 early
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        if (minutes > 0) {
            return minutes + "m " + seconds + "s";
        }
        return seconds + "s";
    }

    private void hideBar(Player player, Session session) {
        if (session.bossBar != null) {
            player.hideBossBar(session.bossBar);
        } else if (session.actionBar) {
            player.sendActionBar(Component.empty());
        }
    }

    private void expire(Player player) {
        // Removing first means isProtected turns false before the expiry message is sent.
        Session session = sessions.remove(player.getUniqueId());
        if (session != null) {
            if (session.task != null) {
                session.task.cancel();
            }
            hideBar(player, session);
        }
        clearState(player);
        player.sendMessage(msg("protection-expired", Map.of()));
    }

    /**
     * Called when a player quits. Pauses the running timer by persisting the
     * remaining milliseconds so it resumes on their next login.
     */
    public void handleQuit(Player player) {
        Session session = sessions.remove(player.getUniqueId());
        if (session == null) {
            return; // no active session, nothing to persist
        }

        // Remaining is computed before cancelling so the stored value matches the moment of
        // quitting.
        long remaining = session.deadline - System.currentTimeMillis();
        if (session.task != null) {
            session.task.cancel();
        }
        hideBar(player, session);

        if (remaining > 0) {
            writeState(player, remaining, session.totalMillis);
        } else {
            clearState(player);
        }
    }

    /**
     * Immediately removes protection and, if a message path is given, notifies the player.
     */
    public void removeProtection(Player player, String reasonMessagePath) {
        // Safe to call without a session; stored state is still cleared.
        Session session = sessions.remove(player.getUniqueId());
        if (session != null) {
            if (session.task != null) {
                session.task.cancel();
            }
            hideBar(player, session);
        }
        clearState(player);
        if (reasonMessagePath != null) {
            player.sendMessage(msg(reasonMessagePath, Map.of()));
        }
    }

    // ---------- queries ----------

    public boolean isProtected(Player player) {
        Session session = sessions.get(player.getUniqueId());
        // True only while the deadline is still ahead, even if the tick has not yet expired the
        // session.
        return session != null && session.deadline - System.currentTimeMillis() > 0;
    }

    public long remainingMinutes(Player player) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null) {
            return 0;
        }
        long remaining = session.deadline - System.currentTimeMillis();
        // Rounds up: 61,000 ms reports 2 minutes; any positive remainder counts as at least 1.
        return remaining <= 0 ? 0 : (remaining + 59_999) / 60_000;
    }

    /** Human-readable remaining time (e.g. "5m 30s"), or null. */
    public String remainingDisplay(Player player) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null) {
            return null;
        }
        long remaining = session.deadline - System.currentTimeMillis();
        return remaining <= 0 ? null : formatTime(remaining);
    }

    public Component blockedAttackMessage() {
        return msg("blocked-attack", Map.of());
    }

    /** Persists all active sessions and stops tasks (used on plugin disable). */
    public void shutdown() {
        // Persists each online player's remaining time as if they quit; offline entries are
        // dropped by clear.
        for (UUID id : sessions.keySet()) {
            Player player = plugin.getServer().getPlayer(id);
            if (player != null) {
                handleQuit(player);
            }
        }
        sessions.clear();
    }
}
