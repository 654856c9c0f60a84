// Stand-in for Minecraft's FoodData (no registry serves Minecraft): a player's hunger.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int level) { foodLevel = level; }
    public void eat(int nutrition) { foodLevel = Math.min(20, foodLevel + nutrition); }
}
