// Stand-in for the Paper server.
package me.example.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

// 36 storage slots, 4 armour slots and an off-hand; null is an empty slot.
public final class StandInInventory implements PlayerInventory {
    final ItemStack[] storage = new ItemStack[36];
    final ItemStack[] armor = new ItemStack[4];
    ItemStack offHand;

    @Override
    public ItemStack[] getStorageContents() {
        return storage.clone();
    }

    @Override
    public ItemStack[] getArmorContents() {
        return armor.clone();
    }

    @Override
    public ItemStack getItemInOffHand() {
        // An empty off-hand gives null in this stub, unlike Paper, which returns an empty air
        // stack.
        return offHand;
    }

    // Each stack takes the first free storage slot; stacks are not merged.
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> overflow = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            if (!put(storage, items[i])) {
                overflow.put(i, items[i]);
            }
        }
        return overflow;
    }

    static boolean put(ItemStack[] slots, ItemStack item) {
        int free = Arrays.asList(slots).indexOf(null);
        if (free < 0) {
            return false;
        }
        slots[free] = item;
        return true;
    }

    public List<ItemStack> contents() {
        List<ItemStack> contents = new ArrayList<>(Arrays.asList(storage));
        contents.addAll(Arrays.asList(armor));
        contents.add(offHand);
        contents.removeIf(Objects::isNull);
        return contents;
    }

    void clear() {
        Arrays.fill(storage, null);
        Arrays.fill(armor, null);
        offHand = null;
    }
}
