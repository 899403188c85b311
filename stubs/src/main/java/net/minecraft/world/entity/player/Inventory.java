// Stand-in for Minecraft's player inventory (Minecraft is not served here): 36 main slots, 4 armour, offhand.
package net.minecraft.world.entity.player;

import net.minecraft.world.Container;

public class Inventory extends Container {
    public Inventory() {
        super(41);
    }
}
