// Stand-in for Minecraft's enchantments of an item (Minecraft is not served here): only how many.
package net.minecraft.world.item.enchantment;

public record ItemEnchantments(int size) {
    public boolean isEmpty() {
        return size == 0;
    }
}
