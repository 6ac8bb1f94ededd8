// Stand-in for the Paper API.
package org.bukkit;

public enum Material {
    AIR,
    DIAMOND,
    DIRT,
    STONE,
    IRON_HELMET,
    SHIELD;

    public boolean isAir() {
        return this == AIR;
    }
}
