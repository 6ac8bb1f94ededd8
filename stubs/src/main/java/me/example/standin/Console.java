// Stand-in for the Paper server.
package me.example.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

// Starts the stand-in server with the plug-in, then runs one command a line from standard input
// until stop or the end of input. The first argument is the server's folder, by default this one.
public final class Console {
    public final StandInServer server;

    public Console(File folder) throws ReflectiveOperationException {
        server = new StandInServer(folder);
        server.load();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        Console console = new Console(new File(args.length > 0 ? args[0] : "."));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            try {
                if (!console.execute(line)) {
                    return;
                }
            } catch (Exception exception) {
                System.out.println("Error: " + exception);
            }
        }
        console.execute("stop");
    }

    // Runs one line, for example "give Alex DIAMOND 3 armor"; false once the server has stopped.
    public boolean execute(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "join" -> server.join(words[1]);
            // This only marks the player offline and fires no PlayerQuitEvent, unlike Paper, which
            // calls that event when a player leaves.
            case "quit" -> server.player(words[1]).online = false;
            case "give" -> give(server.player(words[1]).inventory, new ItemStack(Material.valueOf(words[2]), Integer.parseInt(words[3])),
                    words.length > 4 ? words[4] : "");
            case "tp" -> server.player(words[1]).teleport(location(words));
            case "bed" -> server.player(words[1]).respawnLocation = location(words);
            case "die" -> server.die(words[1]);
            case "respawn" -> server.respawn(words[1]);
            case "tick" -> server.tick(Integer.parseInt(words[1]));
            case "status" -> System.out.println(server.player(words[1]).status());
            case "world" -> {
                StandInWorld world = server.world(words[1]);
                System.out.println(words[1] + " items: " + world.items);
                System.out.println(words[1] + " particles: " + world.particles);
            }
            case "cmd" -> server.command(words[1], words[2], Arrays.copyOfRange(words, 3, words.length));
            case "tab" -> System.out.println(server.tabComplete(words[1], words[2], Arrays.copyOfRange(words, 3, words.length)));
            case "stop" -> {
                server.stop();
                return false;
            }
            case "" -> {
            }
            default -> System.out.println("Unknown command: " + words[0]);
        }
        return true;
    }

    private static void give(StandInInventory inventory, ItemStack item, String slot) {
        switch (slot) {
            case "armor" -> StandInInventory.put(inventory.armor, item);
            case "offhand" -> inventory.offHand = item;
            default -> inventory.addItem(item);
        }
    }

    // From "NAME WORLD X Y Z [YAW]".
    private Location location(String[] words) {
        float yaw = words.length > 6 ? Float.parseFloat(words[6]) : 0.0F;
        return new Location(server.world(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]), yaw, 0.0F);
    }
}
