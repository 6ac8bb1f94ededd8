/*
 * Keeps at most one death session per player UUID, each holding the death spot, the cloned items
 * and an expiry time, and writes every change to disk through DeathSessionStore. The listener
 * creates sessions and calls enterSearchMode and handleJoin. start runs tick every 5 ticks, and
 * tick expires sessions, shows particles and an action bar, and recovers items once the player is
 * within 3 blocks. Recovery gives back a share of the stacks and drops the rest at the death spot,
 * while expiry drops them all. Players who are offline when their session expires are kept in
 * pendingExpiredPlayers until they join again.
 */
package me.example.deathrecoveryspectator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

public final class DeathRecoveryManager {
    /**
     * This value is compared with distanceSquared, so the radius is 3 blocks: a player 2 blocks
     * east and 2 blocks south of the spot is at 8, which is at most 9, so the player recovers.
     */
    private static final double RECOVERY_RADIUS_SQUARED = 3.0 * 3.0;
    /**
     * tick reapplies the effect every 5 ticks, so the 60-tick effect does not run out while the
     * player is online and alive.
     */
    private static final int BLINDNESS_DURATION_TICKS = 60;

    private final JavaPlugin plugin;
    private final PluginSettings settings;
    private final DeathSessionStore store;
    private final Map<UUID, DeathSession> sessions;
    /**
     * Players whose session was removed while they were offline. The set is saved with the
     * sessions, so the reset in handleJoin still happens after a restart.
     */
    private final Set<UUID> pendingExpiredPlayers;
    private BukkitTask task;

    public DeathRecoveryManager(JavaPlugin plugin, PluginSettings settings) {
        this.plugin = plugin;
        this.settings = settings;
        this.store = new DeathSessionStore(plugin);
        DeathSessionStore.StoredData storedData = store.load();
        this.sessions = new HashMap<>(storedData.sessions());
        this.pendingExpiredPlayers = new HashSet<>(storedData.pendingExpiredPlayers());
    }

    public void start() {
        // The first run comes after 1 tick, then one every 5 ticks.
        task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, 1L, 5L);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Saves even when start was never called.
        saveState();
    }

    public boolean hasSession(UUID playerId) {
        return sessions.containsKey(playerId);
    }

    public DeathSession getSession(UUID playerId) {
        return sessions.get(playerId);
    }

    public Location spectatorSpawn(DeathSession session) {
        World world = session.location().world();
        return world == null ? null : settings.spectatorSpawn(world);
    }

    public void replaceSession(Player player, Location deathLocation, List<ItemStack> items) {
        UUID playerId = player.getUniqueId();
        // A new death replaces any pending cleanup; if the save below fails, the flag is restored.
        boolean hadPendingExpiration = pendingExpiredPlayers.remove(playerId);
        DeathSession previous = sessions.get(playerId);
        if (previous != null) {
            // The previous session's items drop at its own death spot. If it cannot be finalized,
            // this throws before the new session is stored, and the listener then drops the new
            // items normally.
            finishPreviousSession(playerId, previous);
        }

        // For example, 120 seconds gives now + 120000 ms; multiplying by 1000L keeps the
        // arithmetic in long.
        long expiresAt = System.currentTimeMillis() + settings.dropTimeSeconds() * 1000L;
        DeathSession session = new DeathSession(DeathLocation.from(deathLocation), items, expiresAt);
        sessions.put(playerId, session);

        try {
            saveState();
        } catch (RuntimeException exception) {
            // Memory goes back to how it was before the new session was added, and the exception
            // is rethrown so the listener puts the items into the drops. A previous session that
            // was already finalized stays finalized.
            sessions.remove(playerId);
            if (hadPendingExpiration) {
                pendingExpiredPlayers.add(playerId);
            }
            throw exception;
        }
    }

    public void enterSearchMode(Player player, boolean teleportToSpectatorSpawn) {
        DeathSession session = sessions.get(player.getUniqueId());
        // The online check matters because this runs a tick after the event, and the player may
        // have left by then.
        if (session == null || !player.isOnline()) {
            return;
        }

        player.setGameMode(GameMode.SPECTATOR);
        applyBlindness(player);

        if (teleportToSpectatorSpawn) {
            Location spectatorSpawn = spectatorSpawn(session);
            if (spectatorSpawn != null) {
                player.teleport(spectatorSpawn);
            }
        }

        player.sendMessage(settings.message("death"));
    }

    public void handleJoin(Player player) {
        UUID playerId = player.getUniqueId();

        // The flag is cleared and saved before the player is reset. If the save fails, the flag
        // stays and the reset is tried again on the next join. A null session makes
        // resolveRespawnLocation skip the death world.
        if (pendingExpiredPlayers.remove(playerId)) {
            try {
                saveState();
            } catch (RuntimeException exception) {
                pendingExpiredPlayers.add(playerId);
                plugin.getLogger().log(Level.SEVERE, "Could not clear pending expiration for " + player.getName(), exception);
                return;
            }
            finishPlayerState(player, null, "expired");
            return;
        }

        DeathSession session = sessions.get(playerId);
        if (session == null) {
            return;
        }

        if (session.isExpired(System.currentTimeMillis())) {
            expire(playerId, session);
        } else {
            // false keeps the player at the join position instead of sending them to the spectator
            // spawn.
            enterSearchMode(player, false);
        }
    }

    private void tick() {
        long now = System.currentTimeMillis();
        // The copy is needed because expire and recover remove entries from sessions during the
        // loop.
        for (Map.Entry<UUID, DeathSession> entry : List.copyOf(sessions.entrySet())) {
            UUID playerId = entry.getKey();
            DeathSession session = entry.getValue();

            if (session.isExpired(now)) {
                expire(playerId, session);
                continue;
            }

            // Null when the death world is not loaded. Such sessions also never expire here, as
            // removeSessionPersistently keeps them.
            Location deathLocation = session.location().toLocation();
            if (deathLocation == null) {
                continue;
            }

            spawnParticles(deathLocation);

            Player player = plugin.getServer().getPlayer(playerId);
            // Dead players are skipped, so blindness, the action bar and recovery wait until after
            // respawn.
            if (player == null || !player.isOnline() || player.isDead()) {
                continue;
            }

            applyBlindness(player);
            showActionBar(player, session, deathLocation, now);

            // The world check comes first because Bukkit's distanceSquared throws when the two
            // locations are in different worlds.
            if (player.getWorld().getUID().equals(session.location().worldId())
                    && player.getLocation().distanceSquared(deathLocation) <= RECOVERY_RADIUS_SQUARED) {
                recover(player, session);
            }
        }
    }

    private void spawnParticles(Location deathLocation) {
        World world = deathLocation.getWorld();
        // Shifting by 4 turns block coordinates into chunk coordinates, so particles are spawned
        // only when the death chunk is already loaded.
        if (world == null || !world.isChunkLoaded(deathLocation.getBlockX() >> 4, deathLocation.getBlockZ() >> 4)) {
            return;
        }

        Location center = deathLocation.clone().add(0.0, 1.0, 0.0);
        world.spawnParticle(Particle.SOUL_FIRE_FLAME, center, 8, 0.7, 1.0, 0.7, 0.01);
        world.spawnParticle(Particle.END_ROD, center, 3, 0.35, 0.7, 0.35, 0.005);
    }

    private void showActionBar(Player player, DeathSession session, Location deathLocation, long now) {
        String arrow = directionArrow(player, deathLocation);
        // The distance is only measured within the same world; in any other world it shows "∞" and
        // the arrow shows "?".
        String distance = player.getWorld().equals(deathLocation.getWorld())
                ? Long.toString(Math.round(player.getLocation().distance(deathLocation)))
                : "∞";
        player.sendActionBar(settings.formatMessage("actionbar", Map.of(
                "time", Long.toString(session.remainingSeconds(now)),
                "arrow", arrow,
                "distance", distance
        )));
    }

    private String directionArrow(Player player, Location target) {
        if (!player.getWorld().equals(target.getWorld())) {
            return "?";
        }

        Location source = player.getLocation();
        double dx = target.getX() - source.getX();
        double dz = target.getZ() - source.getZ();
        // A target within 0.01 blocks horizontally (0.0001 squared) shows the forward arrow,
        // because the angle is undefined there.
        if (dx * dx + dz * dz < 0.0001) {
            return "↑";
        }

        // Minecraft yaw: south = 0, west = +90, north = 180/-180, east = -90.
        double targetYaw = Math.toDegrees(Math.atan2(-dx, dz));
        double relative = normalizeDegrees(targetYaw - source.getYaw());

        // Each arrow covers a 45-degree sector centred on its direction; anything beyond ±157.5
        // degrees falls through to "↓".
        if (relative >= -22.5 && relative < 22.5) return "↑";
        if (relative >= -67.5 && relative < -22.5) return "↖";
        if (relative >= -112.5 && relative < -67.5) return "←";
        if (relative >= -157.5 && relative < -112.5) return "↙";
        if (relative >= 22.5 && relative < 67.5) return "↗";
        if (relative >= 67.5 && relative < 112.5) return "→";
        if (relative >= 112.5 && relative < 157.5) return "↘";
        return "↓";
    }

    private double normalizeDegrees(double degrees) {
        // Java's % keeps the sign, so -450 becomes -90. The two adjustments then map the value
        // into [-180, 180); for example, 270 becomes -90.
        double normalized = degrees % 360.0;
        if (normalized >= 180.0) normalized -= 360.0;
        if (normalized < -180.0) normalized += 360.0;
        return normalized;
    }

    private void recover(Player player, DeathSession session) {
        UUID playerId = player.getUniqueId();
        // The session is removed and saved before any items move, so if that fails nothing is
        // given or dropped.
        if (!removeSessionPersistently(playerId, session, false)) {
            return;
        }

        List<ItemStack> shuffled = new ArrayList<>(session.items());
        Collections.shuffle(shuffled);
        // The count is in stacks, not items, and the shuffle decides which stacks come back.
        int returnedCount = calculateReturnedStackCount(shuffled.size());
        // Both lists are views of shuffled, and between them they hold each stack exactly once.
        List<ItemStack> returned = shuffled.subList(0, returnedCount);
        List<ItemStack> dropped = shuffled.subList(returnedCount, shuffled.size());

        // The player is teleported before the items are given, so any overflow from giveItems
        // drops at the respawn location.
        finishPlayerState(player, session, "recovered");
        giveItems(player, returned);
        dropItems(session.location(), dropped);
    }

    private void expire(UUID playerId, DeathSession session) {
        Player player = plugin.getServer().getPlayer(playerId);
        // An offline player cannot be reset now, so the removal also flags them for cleanup in
        // handleJoin.
        boolean needsPendingCleanup = player == null || !player.isOnline();

        if (!removeSessionPersistently(playerId, session, needsPendingCleanup)) {
            return;
        }

        // The items drop at the death spot whether or not the player is online.
        dropItems(session.location(), session.items());
        if (!needsPendingCleanup) {
            finishPlayerState(player, session, "expired");
        }
    }

    private void finishPreviousSession(UUID playerId, DeathSession previous) {
        if (!removeSessionPersistently(playerId, previous, false)) {
            throw new IllegalStateException("Could not finalize previous death session");
        }
        dropItems(previous.location(), previous.items());
    }

    /**
     * Removes the entry only while it still maps to expectedSession, so a stale call cannot remove
     * a newer session. A session whose death world is not loaded is kept, as its items can only
     * drop there. If saving fails, memory is rolled back. Each of these returns false, and callers
     * must then not drop or give items.
     */
    private boolean removeSessionPersistently(UUID playerId, DeathSession expectedSession, boolean addPendingExpiredCleanup) {
        // The two-argument remove only succeeds while the entry still maps to expectedSession.
        if (expectedSession.location().world() == null || !sessions.remove(playerId, expectedSession)) {
            return false;
        }

        if (addPendingExpiredCleanup) {
            pendingExpiredPlayers.add(playerId);
        }

        try {
            saveState();
            return true;
        } catch (RuntimeException exception) {
            sessions.put(playerId, expectedSession);
            if (addPendingExpiredCleanup) {
                pendingExpiredPlayers.remove(playerId);
            }
            plugin.getLogger().log(Level.SEVERE, "Could not finalize death session for " + playerId, exception);
            return false;
        }
    }

    private int calculateReturnedStackCount(int totalStacks) {
        if (totalStacks == 0 || settings.recoveryPercent() == 0) {
            return 0;
        }

        // Examples: 10 stacks at 30% rounds 3.0 to 3; 2 stacks round 0.6 to 1; 1 stack at 10%
        // rounds 0.1 to 0, which the clamp raises to 1. Any percent above zero therefore gives
        // back at least one stack.
        int count = (int) Math.round(totalStacks * (settings.recoveryPercent() / 100.0));
        return Math.clamp(count, 1, totalStacks);
    }

    private void giveItems(Player player, List<ItemStack> items) {
        for (ItemStack item : items) {
            // addItem returns the leftovers that did not fit, and those drop at the player's feet.
            Map<Integer, ItemStack> overflow = player.getInventory().addItem(item.clone());
            overflow.values().forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
        }
    }

    private void dropItems(DeathLocation deathLocation, List<ItemStack> items) {
        Location location = deathLocation.toLocation();
        if (location == null) {
            // The items are only logged here and are not dropped anywhere.
            plugin.getLogger().severe("Could not drop " + items.size()
                    + " saved item stacks because death world " + deathLocation.worldId() + " is not loaded.");
            return;
        }

        World world = location.getWorld();
        if (world != null) {
            items.forEach(item -> world.dropItemNaturally(location, item.clone()));
        }
    }

    /**
     * Always sets SURVIVAL, whatever mode the player had before dying. The session is the one just
     * finished, or null when it is already gone.
     */
    private void finishPlayerState(Player player, DeathSession session, String messageKey) {
        player.removePotionEffect(PotionEffectType.BLINDNESS);
        player.setGameMode(GameMode.SURVIVAL);
        player.teleport(resolveRespawnLocation(player, session));
        // Sending an empty component clears the countdown that tick left in the action bar.
        player.sendActionBar(Component.empty());
        player.sendMessage(settings.message(messageKey));
    }

    private Location resolveRespawnLocation(Player player, DeathSession session) {
        // The order of fallbacks is the player's own respawn point, then the death world's spawn,
        // then the spawn of the first world the server lists.
        Location respawn = player.getRespawnLocation();
        if (respawn != null) {
            return respawn;
        }

        if (session != null && session.location().world() != null) {
            return session.location().world().getSpawnLocation();
        }

        return plugin.getServer().getWorlds().getFirst().getSpawnLocation();
    }

    private void applyBlindness(Player player) {
        // Level 0 with the ambient, particle and icon flags all off, so the effect shows no
        // particles and no icon.
        player.addPotionEffect(new PotionEffect(
                PotionEffectType.BLINDNESS,
                BLINDNESS_DURATION_TICKS,
                0,
                false,
                false,
                false
        ));
    }

    private void saveState() {
        // The whole map and set are written each time. An I/O failure arrives as
        // IllegalStateException, which the callers catch in order to roll back.
        store.save(sessions, pendingExpiredPlayers);
    }
}
