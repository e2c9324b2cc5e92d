// Stand-in for Minecraft's net.minecraft.world.food.FoodData: food and saturation levels.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;

    public int getFoodLevel() { return foodLevel; }

    public void setFoodLevel(int level) { this.foodLevel = level; }
}
