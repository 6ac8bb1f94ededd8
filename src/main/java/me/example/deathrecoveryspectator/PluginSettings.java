/*
 * Reads getConfig() on each call instead of caching values. It clamps the numeric settings, builds
 * the spectator spawn in the world it is given, and turns messages into Adventure components after
 * substituting %key% placeholders and parsing & color codes.
 */
package me.example.deathrecoveryspectator;

import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginSettings {
    private static final LegacyComponentSerializer MESSAGE_SERIALIZER = LegacyComponentSerializer.legacyAmpersand();

    private final JavaPlugin plugin;

    public PluginSettings(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public int recoveryPercent() {
        // The default is 30, and out-of-range values are clamped: 150 becomes 100 and -5 becomes
        // 0.
        return Math.clamp(plugin.getConfig().getInt("settings.recovery-percent", 30), 0, 100);
    }

    public int dropTimeSeconds() {
        // The time is at least 1 second, so 0 or a negative value becomes 1.
        return Math.max(1, plugin.getConfig().getInt("settings.drop-time-seconds", 120));
    }

    public Location spectatorSpawn(World world) {
        FileConfiguration config = plugin.getConfig();
        // The same coordinates are used in whichever world the session died in, with no yaw or
        // pitch set.
        return new Location(
                world,
                config.getDouble("settings.spectator-spawn.x", 0.0),
                config.getDouble("settings.spectator-spawn.y", 70.0),
                config.getDouble("settings.spectator-spawn.z", 0.0)
        );
    }

    public Component message(String key) {
        return formatMessage(key, Map.of());
    }

    public Component formatMessage(String key, Map<String, String> placeholders) {
        String value = plugin.getConfig().getString("messages." + key, "");
        for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
            // For example, "%time%s" with time "42" becomes "42s"; placeholders with no matching
            // key stay as written.
            value = value.replace("%" + placeholder.getKey() + "%", placeholder.getValue());
        }
        return MESSAGE_SERIALIZER.deserialize(value);
    }
}
