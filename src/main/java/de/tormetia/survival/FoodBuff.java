/*
 * Maps vanilla food items to fixed restore amounts for hunger, thirst, mana, stamina and health,
 * plus a buff duration. Constants give the duration in seconds and the constructor stores it in
 * ticks, and fromMaterial finds the constant for an item.
 */
package de.tormetia.survival;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public enum FoodBuff {
    /**
     * Arguments are item, hunger, thirst, mana, stamina, health, then seconds; COOKED_BEEF
     * restores 8 hunger, 15 thirst and 5 health for 120 seconds.
     */
    COOKED_BEEF(Items.COOKED_BEEF, 8, 15, 0, 0, 5, 120),
    COOKED_CHICKEN(Items.COOKED_CHICKEN, 6, 10, 0, 0, 3, 90),
    COOKED_PORKCHOP(Items.COOKED_PORKCHOP, 8, 12, 0, 0, 4, 120),
    COOKED_MUTTON(Items.COOKED_MUTTON, 6, 10, 0, 0, 3, 90),
    COOKED_SALMON(Items.COOKED_SALMON, 6, 20, 0, 0, 2, 90),
    COOKED_COD(Items.COOKED_COD, 5, 18, 0, 0, 2, 60),
    /**
     * Only the two golden apples, golden carrot, mushroom stew and honey bottle restore mana.
     */
    GOLDEN_APPLE(Items.GOLDEN_APPLE, 4, 5, 20, 0, 0, 300),
    ENCHANTED_GOLDEN_APPLE(Items.ENCHANTED_GOLDEN_APPLE, 4, 5, 50, 0, 0, 600),
    GOLDEN_CARROT(Items.GOLDEN_CARROT, 6, 8, 10, 0, 3, 180),
    BAKED_POTATO(Items.BAKED_POTATO, 5, 6, 0, 0, 2, 60),
    /**
     * Only pumpkin pie, cake, cookie, beetroot soup, mushroom stew and rabbit stew restore
     * stamina.
     */
    PUMPKIN_PIE(Items.PUMPKIN_PIE, 8, 5, 0, 10, 5, 120),
    BREAD(Items.BREAD, 5, 4, 0, 0, 3, 60),
    CAKE(Items.CAKE, 2, 3, 0, 5, 8, 90),
    COOKIE(Items.COOKIE, 2, 2, 0, 3, 5, 30),
    SWEET_BERRIES(Items.SWEET_BERRIES, 2, 5, 0, 0, 1, 30),
    BEETROOT_SOUP(Items.BEETROOT_SOUP, 6, 10, 0, 5, 3, 90),
    MUSHROOM_STEW(Items.MUSHROOM_STEW, 6, 8, 5, 5, 3, 90),
    RABBIT_STEW(Items.RABBIT_STEW, 10, 8, 0, 10, 6, 180),
    HONEY_BOTTLE(Items.HONEY_BOTTLE, 3, 15, 5, 0, 2, 60),
    DRIED_KELP(Items.DRIED_KELP, 1, 8, 0, 0, 1, 20),
    APPLE(Items.APPLE, 4, 6, 0, 0, 2, 45),
    MELON_SLICE(Items.MELON_SLICE, 2, 10, 0, 0, 1, 30);

    private final Item material;
    private final double hungerRestore;
    private final double thirstRestore;
    private final double manaRestore;
    private final double staminaRestore;
    private final double healthRestore;
    private final int durationTicks;

    FoodBuff(Item material, double hungerRestore, double thirstRestore, double manaRestore, double staminaRestore, double healthRestore, int durationSeconds) {
        this.material = material;
        this.hungerRestore = hungerRestore;
        this.thirstRestore = thirstRestore;
        this.manaRestore = manaRestore;
        this.staminaRestore = staminaRestore;
        this.healthRestore = healthRestore;
        // Seconds times 20 gives ticks, so ENCHANTED_GOLDEN_APPLE's 600 seconds becomes 12000.
        this.durationTicks = durationSeconds * 20;
    }

    public Item getMaterial() { return material; }
    public double getHungerRestore() { return hungerRestore; }
    public double getThirstRestore() { return thirstRestore; }
    public double getManaRestore() { return manaRestore; }
    public double getStaminaRestore() { return staminaRestore; }
    public double getHealthRestore() { return healthRestore; }
    public int getDurationTicks() { return durationTicks; }

    /**
     * A linear scan compares items by reference; an item with no constant yields null, which
     * callers must check.
     */
    public static FoodBuff fromMaterial(Item item) {
        for (FoodBuff buff : values()) {
            if (buff.material == item) return buff;
        }
        return null;
    }
}
