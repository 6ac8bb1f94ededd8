package me.example.deathrecoveryspectator;

import java.util.List;

import org.bukkit.inventory.ItemStack;

public record DeathSession(DeathLocation location, List<ItemStack> items, long expiresAtMillis) {
    public boolean isExpired(long nowMillis) {
        return nowMillis >= expiresAtMillis;
    }

    /**
     * Rounded up, so 0.2 seconds left still shows as 1, and never below 0.
     */
    public long remainingSeconds(long nowMillis) {
        return Math.max(0L, Math.ceilDiv(expiresAtMillis - nowMillis, 1000L));
    }
}
