// Stand-in for the Paper API.
package org.bukkit;

public enum Particle {
    SOUL_FIRE_FLAME,
    END_ROD
}
