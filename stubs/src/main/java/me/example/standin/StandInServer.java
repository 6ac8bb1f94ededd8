// Stand-in for the Paper server.
package me.example.standin;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

// Loads one plug-in and does the host's part for it: worlds, players, events, ticks and commands.
public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    // 20 ticks a second of real time, as on a server, so session times run out while it ticks.
    private static final long TICK_MILLIS = 50L;

    private final File folder;
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final List<StandInWorld> worlds = List.of(
            new StandInWorld("world", 0.0, 64.0, 0.0, players.values()),
            new StandInWorld("world_nether", 16.0, 40.0, 16.0, players.values())
    );
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    public final StandInSender console = new StandInSender("CONSOLE");
    private JavaPlugin plugin;
    private long currentTick;

    // The plug-in's data folder is plugins/<name>/ under this folder.
    public StandInServer(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
    }

    // As a server does: reads plugin.yml, creates its main class, declares its commands, enables it.
    @SuppressWarnings("unchecked")
    public void load() throws ReflectiveOperationException {
        Map<String, Object> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
        String name = (String) description.get("name");
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((command, properties) ->
                commands.put(command, new PluginCommand(command, (String) properties.getOrDefault("usage", "/<command>"))));
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name), commands);
        // Only onEnable is called here; Paper calls the plug-in's onLoad before enabling it.
        plugin.onEnable();
    }

    public void stop() {
        plugin.onDisable();
        tasks.clear();
    }

    public StandInPlayer join(String name) {
        StandInPlayer player = players.computeIfAbsent(name, key -> new StandInPlayer(key, worlds.getFirst().getSpawnLocation()));
        player.online = true;
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    // Unless keepInventory was set, the inventory is emptied and the drops fall at the death spot.
    public void die(String name) {
        StandInPlayer player = player(name);
        player.dead = true;
        PlayerDeathEvent event = callEvent(new PlayerDeathEvent(player, player.inventory.contents()));
        if (!event.getKeepInventory()) {
            player.inventory.clear();
            event.getDrops().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
        }
    }

    // At the player's own respawn point, else the first world's spawn, unless a listener moves it.
    public void respawn(String name) {
        StandInPlayer player = player(name);
        if (!player.dead) {
            throw new IllegalStateException(name + " is not dead");
        }
        Location location = player.respawnLocation != null ? player.respawnLocation : worlds.getFirst().getSpawnLocation();
        PlayerRespawnEvent event = callEvent(new PlayerRespawnEvent(player, location));
        player.dead = false;
        player.teleport(event.getRespawnLocation());
    }

    public void command(String sender, String label, String[] args) {
        command(label).execute(sender(sender), label, args);
    }

    public List<String> tabComplete(String sender, String label, String[] args) {
        return command(label).tabComplete(sender(sender), label, args);
    }

    public void tick(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            Thread.sleep(TICK_MILLIS);
            currentTick++;
            for (Task task : List.copyOf(tasks)) {
                // A task cancelled by another one in this tick does not run.
                if (task.nextTick <= currentTick && tasks.contains(task)) {
                    task.nextTick += task.period;
                    if (task.period <= 0) {
                        tasks.remove(task);
                    }
                    task.runnable.run();
                }
            }
        }
    }

    public StandInPlayer player(String name) {
        StandInPlayer player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("Unknown player: " + name);
        }
        return player;
    }

    public StandInWorld world(String name) {
        return worlds.stream().filter(world -> world.toString().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown world: " + name));
    }

    private CommandSender sender(String name) {
        return name.equalsIgnoreCase("console") ? console : player(name);
    }

    private PluginCommand command(String label) {
        PluginCommand command = commands.get(label);
        if (command == null) {
            throw new IllegalArgumentException("Unknown command: " + label);
        }
        return command;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.online && player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned and ignoreCancelled is not read. Bukkit also registers
        // the listener class's own non-public handlers, and it skips cancelled events for handlers
        // that set ignoreCancelled.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(annotation.priority(), listener, method));
            }
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    // Hands the event to each handler that takes it, LOWEST first.
    private <T extends Event> T callEvent(T event) {
        for (Handler handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (ReflectiveOperationException exception) {
                    // A failing handler aborts the event here, and the error reaches the caller;
                    // Paper logs it and goes on with the remaining handlers.
                    throw new IllegalStateException(exception);
                }
            }
        }
        return event;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable runnable) {
        return runTaskTimer(plugin, runnable, 1L, 0L);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, period, currentTick + Math.max(1L, delay));
        tasks.add(task);
        return task;
    }

    private record Handler(EventPriority priority, Listener listener, Method method) {
    }

    private final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long nextTick;

        private Task(Runnable runnable, long period, long nextTick) {
            this.runnable = runnable;
            this.period = period;
            this.nextTick = nextTick;
        }

        @Override
        public void cancel() {
            tasks.remove(this);
        }
    }
}
