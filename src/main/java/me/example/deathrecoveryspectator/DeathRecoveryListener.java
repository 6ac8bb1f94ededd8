/*
 * Moves a dying player's items out of the normal death drop and into a session held by
 * DeathRecoveryManager, then sends respawn and join into the manager's spectator search flow. On
 * death, the drops are cleared and cloned copies of the storage, armor and off-hand stacks go to
 * replaceSession. If that call throws, the copies are put back into the drops. Respawn and join
 * hand their manager calls to the scheduler for the next tick, so they run after the event handler
 * has returned.
 */
package me.example.deathrecoveryspectator;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;

public final class DeathRecoveryListener implements Listener {
    private final JavaPlugin plugin;
    private final DeathRecoveryManager manager;

    public DeathRecoveryListener(JavaPlugin plugin, DeathRecoveryManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getPlayer();

        // Clearing the drops first keeps the items from being both dropped on the ground and
        // stored in the session; keepInventory false still lets the inventory empty as usual.
        event.getDrops().clear();
        event.setKeepInventory(false);

        List<ItemStack> items = copyInventory(player.getInventory());
        try {
            manager.replaceSession(player, player.getLocation(), items);
        } catch (RuntimeException exception) {
            // When the session cannot be saved, clones of the copied stacks go back into the
            // drops, so the player still gets a normal death drop.
            event.getDrops().addAll(items.stream().map(ItemStack::clone).toList());
            plugin.getLogger().log(
                    Level.SEVERE,
                    "Could not save death data for " + player.getName() + "; items will drop normally",
                    exception
            );
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        DeathSession session = manager.getSession(player.getUniqueId());
        if (session == null) {
            return;
        }

        // A null spawn means the death world is not loaded, and the server's own respawn location
        // is then left in place.
        Location spectatorSpawn = manager.spectatorSpawn(session);
        if (spectatorSpawn != null) {
            event.setRespawnLocation(spectatorSpawn);
        }

        // The call waits one tick, and true teleports the player to the spectator spawn again
        // after the respawn has been applied.
        plugin.getServer().getScheduler().runTask(plugin, () -> manager.enterSearchMode(player, true));
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        plugin.getServer().getScheduler().runTask(plugin, () -> manager.handleJoin(player));
    }

    /**
     * The stacks are collected in a fixed order: storage, then armor, then off-hand.
     */
    private List<ItemStack> copyInventory(PlayerInventory inventory) {
        List<ItemStack> items = new ArrayList<>();
        addItems(items, inventory.getStorageContents());
        addItems(items, inventory.getArmorContents());
        addItems(items, new ItemStack[]{inventory.getItemInOffHand()});
        return items;
    }

    private void addItems(List<ItemStack> target, ItemStack[] contents) {
        for (ItemStack item : contents) {
            // Null, air and zero-amount slots are skipped, and each kept stack is cloned so later
            // changes to the live inventory do not reach the saved list.
            if (item != null && !item.getType().isAir() && item.getAmount() > 0) {
                target.add(item.clone());
            }
        }
    }
}
