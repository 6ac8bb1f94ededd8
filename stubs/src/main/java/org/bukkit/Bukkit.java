// Stand-in for the Paper API.
package org.bukkit;

import java.util.UUID;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static void setServer(Server server) {
        // Paper throws when a server is already set; this replaces it.
        Bukkit.server = server;
    }

    public static World getWorld(UUID uid) {
        return server.getWorlds().stream().filter(world -> world.getUID().equals(uid)).findFirst().orElse(null);
    }
}
