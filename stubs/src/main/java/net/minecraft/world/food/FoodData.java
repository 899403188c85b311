// Stand-in for Minecraft's hunger data (Minecraft is not served here).
package net.minecraft.world.food;

public class FoodData {
    public int getFoodLevel() {
        return 20;
    }
}
