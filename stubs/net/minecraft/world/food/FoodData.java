// Stand-in for Minecraft's FoodData (no registry serves Minecraft): a player's hunger.
package net.minecraft.world.food;

public class FoodData {
    /**
     * Does nothing in this stub; Minecraft changes the hunger values.
     */
    public void setFoodLevel(int level) {}
    public void eat(int nutrition) {}
}
