// Stand-in for Minecraft's item stack (Minecraft is not served here): name, count, damage and enchantment.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("air", 0, 0, 0, false);

    private final String name;
    private final int count;
    private final int damage;
    private final int maxDamage;
    private final boolean enchanted;

    public ItemStack(String name, int count, int damage, int maxDamage, boolean enchanted) {
        this.name = name;
        this.count = count;
        this.damage = damage;
        this.maxDamage = maxDamage;
        this.enchanted = enchanted;
    }

    public boolean isEmpty() {
        return count <= 0;
    }

    public Component getHoverName() {
        return Component.literal(name);
    }

    public int getCount() {
        return count;
    }

    public boolean isDamageableItem() {
        return maxDamage > 0;
    }

    public int getDamageValue() {
        return damage;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    /**
     * Only tells whether the stack is enchanted, as a size of 0 or 1, not which enchantments it
     * carries.
     */
    public ItemEnchantments getEnchantments() {
        return new ItemEnchantments(enchanted ? 1 : 0);
    }
}
