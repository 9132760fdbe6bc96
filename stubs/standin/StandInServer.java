// Stand-in for a Folia server (see README): loads NewbieGuard from plugin.yml and drives it from a console.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.projectiles.ProjectileSource;
import org.yaml.snakeyaml.Yaml;

/** All events, console lines and scheduled tasks run on one region thread, 20 ticks a second. */
public final class StandInServer implements Server, PluginManager, EntityScheduler {
    private final File runFolder;
    private final PrintStream out;
    private final ScheduledExecutorService regionThread = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, Human> online = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Sender console = new Sender("CONSOLE") {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    /** Each player's persistent data by UUID; a player in it has played before. */
    private Map<String, Map<String, Object>> playerData = new HashMap<>();
    private JavaPlugin plugin;

    public StandInServer(File runFolder, PrintStream out) {
        this.runFolder = runFolder;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("run"), System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                server.command(line);
            } catch (Exception e) {
                System.out.println("Error: " + e.getMessage());
            }
        }
        server.stop();
    }

    public void start() throws Exception {
        File file = new File(runFolder, "players.yml");
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                playerData = new Yaml().load(reader);
            }
        }
        onRegion(() -> {
            plugin = JavaPlugin.load(this, new File(runFolder, "plugins"), out);
            plugin.onEnable();
            return null;
        });
    }

    public void stop() throws Exception {
        onRegion(() -> {
            plugin.onDisable();
            return null;
        });
        regionThread.shutdownNow();
        runFolder.mkdirs();
        try (Writer writer = Files.newBufferedWriter(new File(runFolder, "players.yml").toPath())) {
            new Yaml().dump(playerData, writer);
        }
    }

    public void command(String line) throws Exception {
        String[] words = line.trim().split(" +");
        onRegion(() -> {
            handle(words);
            return null;
        });
    }

    private void onRegion(Callable<?> work) throws Exception {
        try {
            regionThread.submit(work).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }

    private void handle(String[] w) {
        switch (w[0]) {
            case "" -> { }
            case "join" -> join(w[1]);
            case "quit" -> {
                Human player = player(w[1]);
                call(new PlayerQuitEvent(player));
                online.remove(player.getName());
                player.online = false;
                out.println(player.getName() + " left the game");
            }
            case "hit", "shoot" -> {
                Entity attacker = online.containsKey(w[1]) ? online.get(w[1]) : new Mob();
                Entity damager = w[0].equals("hit") ? attacker : (Projectile) () -> (ProjectileSource) attacker;
                EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, player(w[2]));
                call(event);
                out.println(w[1] + " " + w[0] + "s " + w[2] + ": " + (event.isCancelled() ? "cancelled" : "damage dealt"));
            }
            case "die" -> {
                Human player = player(w[1]);
                // Unlike a real server, nothing is spawned from the drops list; it is only
                // printed, and the inventory is cleared only when keepInventory stays false.
                PlayerDeathEvent event = new PlayerDeathEvent(player, new ArrayList<>(player.inventory));
                call(event);
                if (!event.getKeepInventory()) {
                    player.inventory.clear();
                }
                out.println(player.getName() + " died, keeps " + player.inventory + ", drops " + event.getDrops());
            }
            case "perm" -> player(w[1]).permissions.add(w[2]);
            case "as" -> dispatch(player(w[1]), Arrays.copyOfRange(w, 2, w.length));
            case "tab" -> out.println(pluginCommand(w[2]).tabComplete(player(w[1]), w[2], Arrays.copyOfRange(w, 3, w.length)));
            case "look" -> {
                Human player = player(w[1]);
                for (BossBar bar : player.bossBars) {
                    out.println(player.getName() + " boss bar: " + plain(bar.name()) + " | " + bar.progress() + " | " + bar.color());
                }
                if (player.bossBars.isEmpty()) {
                    out.println(player.getName() + " action bar: " + (player.actionBar == null ? "none" : plain(player.actionBar)));
                }
            }
            default -> dispatch(console, w);
        }
    }

    private void join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        if (name.startsWith(".")) {
            // Floodgate gives a Bedrock player, named with a leading ".", a UUID with zero most significant bits.
            id = new UUID(0L, id.getLeastSignificantBits());
        }
        boolean playedBefore = playerData.containsKey(id.toString());
        Human player = new Human(name, id, playedBefore, playerData.computeIfAbsent(id.toString(), k -> new HashMap<>()));
        online.put(name, player);
        call(new PlayerJoinEvent(player));
        out.println(name + " joined the game");
    }

    private Human player(String name) {
        Human player = online.get(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private PluginCommand pluginCommand(String label) {
        PluginCommand command = plugin.getCommand(label);
        if (command == null) {
            throw new IllegalArgumentException("Unknown command: " + label);
        }
        return command;
    }

    private void dispatch(CommandSender sender, String[] words) {
        pluginCommand(words[0]).execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void call(Object event) {
        for (Handler handler : handlers) {
            boolean skip = handler.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled();
            if (!skip && handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (ReflectiveOperationException e) {
                    // Bukkit logs a listener's exception and goes on to the next handler, but this
                    // rethrows it and ends the event.
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        for (Method method : listener.getClass().getMethods()) {
            // Only public methods are found, whereas Bukkit also registers non-public
            // @EventHandler methods declared on the listener's class.
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null) {
                handlers.add(new Handler(listener, method, info));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.info().priority()));
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.values().stream().filter(player -> player.id.equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        return online.get(name);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return online.values();
    }

    @Override
    public ScheduledTask run(Plugin owner, Consumer<ScheduledTask> task, Runnable retired) {
        // Unlike Folia, the owner and the retired callback are ignored: the task still runs after
        // its player has quit, and retired is never called.
        return schedule(task, 0, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin owner, Consumer<ScheduledTask> task, Runnable retired,
            long initialDelayTicks, long periodTicks) {
        return schedule(task, initialDelayTicks, periodTicks);
    }

    private ScheduledTask schedule(Consumer<ScheduledTask> task, long delayTicks, long periodTicks) {
        Task handle = new Task();
        Runnable body = () -> {
            try {
                task.accept(handle);
            } catch (RuntimeException e) {
                e.printStackTrace(out);
            }
        };
        // Ticks become wall-clock time at 50 ms each, so a 20-tick period runs every 1000 ms; a
        // run with delay 0 starts at once, not on the next tick as in Folia.
        handle.future = periodTicks > 0
                ? regionThread.scheduleAtFixedRate(body, delayTicks * 50, periodTicks * 50, TimeUnit.MILLISECONDS)
                : regionThread.schedule(body, delayTicks * 50, TimeUnit.MILLISECONDS);
        return handle;
    }

    private record Handler(Listener listener, Method method, EventHandler info) {
    }

    private record Mob() implements Entity, ProjectileSource {
    }

    private static final class Task implements ScheduledTask {
        private Future<?> future;

        @Override
        public CancelledState cancel() {
            // This always reports CANCELLED_BY_CALLER, even for a task that already ran or was
            // cancelled before, where Folia returns other states.
            future.cancel(false);
            return CancelledState.CANCELLED_BY_CALLER;
        }
    }

    private class Sender implements CommandSender {
        final String name;
        final Set<String> permissions = new HashSet<>();

        Sender(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions.contains(permission);
        }

        @Override
        public Server getServer() {
            return StandInServer.this;
        }

        @Override
        public void sendMessage(Component message) {
            out.println("[" + name + "] " + plain(message));
        }
    }

    private final class Human extends Sender implements Player {
        final UUID id;
        final boolean playedBefore;
        final Map<String, Object> data;
        final List<BossBar> bossBars = new ArrayList<>();
        /**
         * Each join starts with a fresh stone sword and bread; unlike a real server, the inventory
         * is not saved with the player.
         */
        final List<ItemStack> inventory = new ArrayList<>(List.of(new ItemStack("stone_sword"), new ItemStack("bread")));
        boolean online = true;
        Component actionBar;

        Human(String name, UUID id, boolean playedBefore, Map<String, Object> data) {
            super(name);
            this.id = id;
            this.playedBefore = playedBefore;
            this.data = data;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public boolean isOnline() {
            return online;
        }

        @Override
        public boolean hasPlayedBefore() {
            return playedBefore;
        }

        @Override
        public PersistentDataContainer getPersistentDataContainer() {
            return new Data(data);
        }

        @Override
        public EntityScheduler getScheduler() {
            return StandInServer.this;
        }

        @Override
        public void sendActionBar(Component message) {
            actionBar = message;
        }

        @Override
        public void showBossBar(BossBar bar) {
            bossBars.add(bar);
        }

        @Override
        public void hideBossBar(BossBar bar) {
            bossBars.remove(bar);
        }
    }

    private record Data(Map<String, Object> values) implements PersistentDataContainer {
        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            values.put(key.toString(), value);
        }

        /**
         * A stored value that is not a number gives null here, where Bukkit throws
         * IllegalArgumentException for a value of another type.
         */
        @Override
        @SuppressWarnings("unchecked")
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            // YAML reads small numbers back as Integer; LONG is the only type stored.
            return values.get(key.toString()) instanceof Number n ? (C) Long.valueOf(n.longValue()) : null;
        }

        @Override
        public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
            // The type is ignored, unlike Bukkit, where has with a type also checks that the
            // stored value is of that type.
            return values.containsKey(key.toString());
        }

        @Override
        public void remove(NamespacedKey key) {
            values.remove(key.toString());
        }
    }
}
