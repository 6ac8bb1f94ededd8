// Stand-in for the Paper API.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface Player extends CommandSender {
    UUID getUniqueId();

    PlayerInventory getInventory();

    Location getLocation();

    World getWorld();

    boolean isOnline();

    boolean isDead();

    void setGameMode(GameMode mode);

    boolean teleport(Location location);

    boolean addPotionEffect(PotionEffect effect);

    void removePotionEffect(PotionEffectType type);

    Location getRespawnLocation();
}
