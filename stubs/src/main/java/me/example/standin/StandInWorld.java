// Stand-in for the Paper server.
package me.example.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public final class StandInWorld implements World {
    // Chunks this near the spawn or an online player are loaded, as with a server's view distance.
    private static final int VIEW_DISTANCE_CHUNKS = 8;

    private final String name;
    private final UUID uid;
    private final Location spawn;
    private final Collection<StandInPlayer> players;
    public final List<DroppedItem> items = new ArrayList<>();
    // How often each burst was spawned, for example "END_ROD x3 at 10.0 65.0 20.0 yaw 0" 40 times.
    public final Map<String, Integer> particles = new LinkedHashMap<>();

    // The id comes from the name, so it is the same at every start.
    StandInWorld(String name, double spawnX, double spawnY, double spawnZ, Collection<StandInPlayer> players) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(name.getBytes());
        this.spawn = new Location(this, spawnX, spawnY, spawnZ);
        this.players = players;
    }

    public record DroppedItem(Location location, ItemStack stack) implements Item {
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return Stream.concat(Stream.of(spawn), players.stream().filter(StandInPlayer::isOnline).map(StandInPlayer::getLocation))
                .anyMatch(location -> location.getWorld() == this
                        && Math.abs((location.getBlockX() >> 4) - x) <= VIEW_DISTANCE_CHUNKS
                        && Math.abs((location.getBlockZ() >> 4) - z) <= VIEW_DISTANCE_CHUNKS);
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        particles.merge(particle + " x" + count + " at " + location, 1, Integer::sum);
    }

    @Override
    public DroppedItem dropItemNaturally(Location location, ItemStack item) {
        DroppedItem dropped = new DroppedItem(location.clone(), item);
        items.add(dropped);
        return dropped;
    }

    @Override
    public Location getSpawnLocation() {
        return spawn.clone();
    }

    @Override
    public String toString() {
        return name;
    }
}
