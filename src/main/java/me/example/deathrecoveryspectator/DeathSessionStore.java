/*
 * Reads and writes death sessions and the pending-cleanup list as YAML in deaths.yml inside the
 * plugin data folder. The file layout is deaths.<uuid> with world, x, y, z, expires-at and items,
 * plus pending-expired-cleanup as a list of UUID strings. load builds fresh collections and logs
 * and skips any entry that fails to parse. save rebuilds the whole file from the given map and set
 * each time, and it turns an I/O failure into IllegalStateException, which the manager uses to
 * roll back its memory.
 */
package me.example.deathrecoveryspectator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class DeathSessionStore {
    private final JavaPlugin plugin;
    private final File file;

    public DeathSessionStore(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "deaths.yml");
    }

    public StoredData load() {
        Map<UUID, DeathSession> sessions = new HashMap<>();
        Set<UUID> pendingExpiredPlayers = new HashSet<>();

        // When the file does not exist, load returns empty data.
        if (!file.isFile()) {
            return new StoredData(sessions, pendingExpiredPlayers);
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = config.getConfigurationSection("deaths");
        if (root != null) {
            for (String playerKey : root.getKeys(false)) {
                // Each entry has its own try, so a bad player UUID or a missing or invalid world
                // loses only that one session.
                try {
                    ConfigurationSection section = root.getConfigurationSection(playerKey);
                    if (section == null) {
                        continue;
                    }

                    UUID playerId = UUID.fromString(playerKey);
                    DeathLocation location = new DeathLocation(
                            UUID.fromString(requireString(section, "world")),
                            section.getDouble("x"),
                            section.getDouble("y"),
                            section.getDouble("z")
                    );

                    List<ItemStack> items = new ArrayList<>();
                    // Entries that are not ItemStacks, and air or empty stacks, are dropped; the
                    // kept stacks are cloned.
                    for (Object value : section.getList("items", List.of())) {
                        if (value instanceof ItemStack item && !item.getType().isAir() && item.getAmount() > 0) {
                            items.add(item.clone());
                        }
                    }

                    // A missing expires-at takes the load time.
                    long expiresAt = section.getLong("expires-at", System.currentTimeMillis());
                    sessions.put(playerId, new DeathSession(location, items, expiresAt));
                } catch (RuntimeException exception) {
                    plugin.getLogger().log(Level.SEVERE, "Could not load death session for key " + playerKey, exception);
                }
            }
        }

        for (String playerId : config.getStringList("pending-expired-cleanup")) {
            try {
                pendingExpiredPlayers.add(UUID.fromString(playerId));
            } catch (IllegalArgumentException exception) {
                // Invalid UUIDs are skipped with a warning, and the rest of the list still loads.
                plugin.getLogger().warning("Ignoring invalid UUID in pending-expired-cleanup: " + playerId);
            }
        }

        return new StoredData(sessions, pendingExpiredPlayers);
    }

    public void save(Map<UUID, DeathSession> sessions, Set<UUID> pendingExpiredPlayers) {
        YamlConfiguration config = new YamlConfiguration();
        for (Map.Entry<UUID, DeathSession> entry : sessions.entrySet()) {
            String path = "deaths." + entry.getKey();
            DeathSession session = entry.getValue();
            DeathLocation location = session.location();
            config.set(path + ".world", location.worldId().toString());
            config.set(path + ".x", location.x());
            config.set(path + ".y", location.y());
            config.set(path + ".z", location.z());
            config.set(path + ".expires-at", session.expiresAtMillis());
            config.set(path + ".items", session.items());
        }

        // The list is sorted so the same set always writes in the same order.
        config.set("pending-expired-cleanup", pendingExpiredPlayers.stream().map(UUID::toString).sorted().toList());

        try {
            // The data folder is created if it is missing; if that fails, it is reported as an
            // IOException and wrapped below.
            if (!plugin.getDataFolder().isDirectory() && !plugin.getDataFolder().mkdirs()) {
                throw new IOException("Could not create plugin data directory");
            }
            config.save(file);
        } catch (IOException exception) {
            // The I/O failure is wrapped in an unchecked exception so the manager's
            // RuntimeException handlers see it.
            throw new IllegalStateException("Could not save death sessions to " + file, exception);
        }
    }

    private String requireString(ConfigurationSection section, String path) {
        String value = section.getString(path);
        if (value == null) {
            // The IllegalArgumentException thrown here is caught by load's handler for each entry.
            throw new IllegalArgumentException("Missing value: " + section.getCurrentPath() + "." + path);
        }
        return value;
    }

    /**
     * The manager copies both collections into its own HashMap and HashSet.
     */
    public record StoredData(Map<UUID, DeathSession> sessions, Set<UUID> pendingExpiredPlayers) {
    }
}
