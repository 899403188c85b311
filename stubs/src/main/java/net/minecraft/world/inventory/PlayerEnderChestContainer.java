// Stand-in for Minecraft's ender chest (Minecraft is not served here): 27 slots.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

public class PlayerEnderChestContainer extends Container {
    public PlayerEnderChestContainer() {
        super(27);
    }
}
