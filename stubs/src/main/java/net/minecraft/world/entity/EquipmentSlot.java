// Stand-in for Minecraft's equipment slots (Minecraft is not served here), each with its inventory slot.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(0), FEET(36), LEGS(37), CHEST(38), HEAD(39), OFFHAND(40);

    private final int index;

    EquipmentSlot(int index) {
        this.index = index;
    }

    public int index() {
        return index;
    }
}
