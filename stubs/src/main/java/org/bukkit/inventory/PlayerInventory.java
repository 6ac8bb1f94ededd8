// Stand-in for the Paper API.
package org.bukkit.inventory;

import java.util.HashMap;

public interface PlayerInventory {
    ItemStack[] getStorageContents();

    ItemStack[] getArmorContents();

    ItemStack getItemInOffHand();

    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
