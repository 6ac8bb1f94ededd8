// Stand-in for the Paper API.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {
    UUID getUID();

    boolean isChunkLoaded(int x, int z);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);

    Item dropItemNaturally(Location location, ItemStack item);

    Location getSpawnLocation();
}
