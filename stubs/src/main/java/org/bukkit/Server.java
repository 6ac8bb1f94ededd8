// Stand-in for the Paper API.
package org.bukkit;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    BukkitScheduler getScheduler();

    Player getPlayer(UUID id);

    List<World> getWorlds();

    PluginManager getPluginManager();
}
