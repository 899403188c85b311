// Stand-in for Minecraft's server-side player (Minecraft is not served here). What the player is sent is
// printed and kept in messages.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerPlayer implements CommandSource {
    public final List<Component> messages = new CopyOnWriteArrayList<>();
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    public int experienceLevel;
    public int permissionLevel;
    private final String name;
    private final UUID uuid;
    private final ServerLevel level = new ServerLevel("minecraft:overworld");
    private final FoodData foodData = new FoodData();
    private final Inventory inventory = new Inventory();
    private final PlayerEnderChestContainer enderChest = new PlayerEnderChestContainer();

    public ServerPlayer(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    /**
     * The level comes from the public permissionLevel field, not from the server's operator list
     * as in Minecraft.
     */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, name, new PermissionSet(permissionLevel), this);
    }

    @Override
    public void sendSystemMessage(Component component) {
        messages.add(component);
        System.out.println("[to " + name + "] " + component.getString());
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return true;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public UUID getUUID() {
        return uuid;
    }

    public ServerLevel level() {
        return level;
    }

    /**
     * Fixed at 0, 64, 0 in this stub, while Minecraft gives the player's current block position.
     */
    public int getBlockX() {
        return 0;
    }

    public int getBlockY() {
        return 64;
    }

    public int getBlockZ() {
        return 0;
    }

    /**
     * Always 20 here, while Minecraft's value changes with damage and healing.
     */
    public float getHealth() {
        return 20;
    }

    public float getMaxHealth() {
        return 20;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return inventory.getItem(slot.index());
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public PlayerEnderChestContainer getEnderChestInventory() {
        return enderChest;
    }
}
