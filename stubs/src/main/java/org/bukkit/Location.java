// Stand-in for the Paper API.
package org.bukkit;

public class Location {
    private final World world;
    private double x;
    private double y;
    private double z;
    private final float yaw;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0.0F, 0.0F);
    }

    // Pitch is not kept: nothing here looks up or down.
    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
    }

    public World getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYaw() {
        return yaw;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public Location clone() {
        return new Location(world, x, y, z, yaw, 0.0F);
    }

    public Location add(double x, double y, double z) {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }

    public double distance(Location other) {
        return Math.sqrt(distanceSquared(other));
    }

    public double distanceSquared(Location other) {
        // When this location has a world, a null argument throws NullPointerException here, where
        // Paper throws IllegalArgumentException.
        if (world == null || other.world != world) {
            throw new IllegalArgumentException("Cannot measure distance between locations in different worlds");
        }
        return (x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z);
    }

    @Override
    public String toString() {
        // Paper's text is different: it also names the world and shows pitch.
        return String.format("%.1f %.1f %.1f yaw %.0f", x, y, z, yaw);
    }
}
