// Stand-in for Minecraft's Item (no registry serves Minecraft): an item type with its stack size and food value.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

public class Item {
    private final int maxStackSize;
    private final int nutrition;
    private final int maxDamage;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.nutrition = properties.nutrition;
        this.maxDamage = properties.maxDamage;
    }

    public int getDefaultMaxStackSize() { return maxStackSize; }
    public int getMaxDamage() { return maxDamage; }
    /** Hunger points this food restores; 0 for what is not eaten. */
    public int getNutrition() { return nutrition; }

    /** The item's English name, from its id (diamond_sword -> Diamond Sword). */
    public Component getDescription() {
        // Minecraft returns a translatable component keyed by the description id, while this stub
        // builds a literal name from the path.
        StringBuilder sb = new StringBuilder();
        for (String word : BuiltInRegistries.ITEM.getKey(this).getPath().split("_")) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.literal(sb.toString());
    }

    public Component getName(ItemStack stack) { return getDescription(); }

    public static class Properties {
        int maxStackSize = 64;
        int nutrition;
        int maxDamage;

        public Properties stacksTo(int size) { maxStackSize = size; return this; }
        public Properties durability(int damage) { maxDamage = damage; maxStackSize = 1; return this; }
        public Properties food(int hunger) { nutrition = hunger; return this; }
    }
}
