package me.example.deathrecoveryspectator;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * Holds the world by id, so a session can be saved and loaded while its world is not loaded.
 */
public record DeathLocation(UUID worldId, double x, double y, double z) {
    public static DeathLocation from(Location location) {
        return new DeathLocation(location.getWorld().getUID(), location.getX(), location.getY(), location.getZ());
    }

    /**
     * Null when the world is not loaded.
     */
    public World world() {
        return Bukkit.getWorld(worldId);
    }

    /**
     * Null when the world is not loaded, so callers skip the session until it is.
     */
    public Location toLocation() {
        World world = world();
        return world == null ? null : new Location(world, x, y, z);
    }
}
