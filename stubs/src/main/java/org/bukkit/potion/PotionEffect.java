// Stand-in for the Paper API.
package org.bukkit.potion;

public class PotionEffect {
    private final PotionEffectType type;

    // Only the type is kept: the stand-in shows no particles or icons, and no time runs out.
    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        this.type = type;
    }

    public PotionEffectType getType() {
        return type;
    }
}
