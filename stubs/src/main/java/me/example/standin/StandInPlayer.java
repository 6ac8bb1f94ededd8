// Stand-in for the Paper server.
package me.example.standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class StandInPlayer extends StandInSender implements Player {
    private final UUID uniqueId;
    public final StandInInventory inventory = new StandInInventory();
    public final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    public Location location;
    public Location respawnLocation;
    public GameMode gameMode = GameMode.SURVIVAL;
    public boolean online;
    public boolean dead;
    // Not printed, as it changes every 5 ticks: status shows it.
    public String actionBar = "";

    // The id comes from the name, so it is the same at every start.
    StandInPlayer(String name, Location location) {
        super(name);
        this.uniqueId = UUID.nameUUIDFromBytes(name.getBytes());
        this.location = location;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public StandInInventory getInventory() {
        return inventory;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public void setGameMode(GameMode mode) {
        // Sets the mode without the PlayerGameModeChangeEvent that Paper fires first.
        gameMode = mode;
    }

    @Override
    public boolean teleport(Location location) {
        // Moves the player at once without a PlayerTeleportEvent, unlike Paper, where listeners
        // can cancel or change the teleport.
        this.location = location.clone();
        return true;
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    @Override
    public Location getRespawnLocation() {
        return respawnLocation;
    }

    @Override
    public void sendActionBar(Component message) {
        actionBar = AMPERSAND.serialize(message);
    }

    public String status() {
        return getName() + ": " + gameMode + (online ? "" : ", offline") + (dead ? ", dead" : "")
                + ", " + location.getWorld() + " " + location + ", effects " + effects.keySet()
                + ", inventory " + inventory.contents() + ", action bar '" + actionBar + "'";
    }
}
