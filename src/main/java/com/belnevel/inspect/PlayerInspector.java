/*
 * Builds a Discord embed describing a server player's state, with the sections chosen by a view
 * string. buildInspectionEmbed is the only public entry point. It calls the private appenders in a
 * fixed order (vitals, then equipment and inventory, then ender chest), and each one adds fields
 * to the same EmbedBuilder. The two item appenders share formatStack for one-line item text and
 * truncateLines to keep long item lists short. The vitals section reads link and platform data
 * from LinkManager.
 */
package com.belnevel.inspect;

import com.belnevel.linking.LinkManager;

import java.awt.Color;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public class PlayerInspector {

    /**
     * The view is compared case-sensitively: "all" adds all three sections, and any other
     * unmatched value yields an embed with only the title, colour and timestamp. A null view
     * throws at toUpperCase before any section is checked.
     */
    public static MessageEmbed buildInspectionEmbed(ServerPlayer player, String view) {
        EmbedBuilder embed = new EmbedBuilder()
                .setTitle("Player Inspection: " + player.getName().getString() + " (" + view.toUpperCase() + ")")
                .setColor(Color.CYAN)
                .setTimestamp(Instant.now());

        if (view.equals("all") || view.equals("vitals")) {
            appendVitals(embed, player);
        }

        if (view.equals("all") || view.equals("inventory")) {
            appendEquipmentAndInventory(embed, player);
        }

        if (view.equals("all") || view.equals("enderchest")) {
            appendEnderChest(embed, player);
        }

        return embed.build();
    }

    private static void appendVitals(EmbedBuilder embed, ServerPlayer player) {
        boolean isBedrock = LinkManager.isBedrockPlayer(player);
        String linkedId = LinkManager.getLinkedDiscordId(player.getUUID());
        // A linked player shows as a Discord mention followed by the raw ID in code style, so the
        // ID stays readable where the mention doesn't resolve.
        String discordInfo = (linkedId != null) ? "<@" + linkedId + "> (`" + linkedId + "`)" : "`Not Linked`";

        String dimension = player.level().dimension().toString();
        String coords = String.format("X: %d, Y: %d, Z: %d", player.getBlockX(), player.getBlockY(), player.getBlockZ());
        String healthAndFood = String.format("%.1f / %.1f HP | Food: %d/20", player.getHealth(), player.getMaxHealth(), player.getFoodData().getFoodLevel());
        String xpAndMode = String.format("Level %d | Mode: %s", player.experienceLevel, player.gameMode.getGameModeForPlayer().getName().toUpperCase());

        embed.addField("UUID", "`" + player.getUUID() + "`", false);
        embed.addField("Platform", isBedrock ? "`Bedrock Edition`" : "`Java Edition`", true);
        embed.addField("Discord", discordInfo, true);

        embed.addField("Vitals", "`" + healthAndFood + "`", true);
        embed.addField("Experience & Mode", "`" + xpAndMode + "`", true);
        embed.addField("Location (" + dimension + ")", "`" + coords + "`", false);
    }

    /**
     * Adds two fields: worn armor and both hands, then every non-empty main inventory slot.
     */
    private static void appendEquipmentAndInventory(EmbedBuilder embed, ServerPlayer player) {
        StringBuilder equipText = new StringBuilder();
        equipText.append("Head:    ").append(formatStack(player.getItemBySlot(EquipmentSlot.HEAD))).append("\n");
        equipText.append("Chest:   ").append(formatStack(player.getItemBySlot(EquipmentSlot.CHEST))).append("\n");
        equipText.append("Legs:    ").append(formatStack(player.getItemBySlot(EquipmentSlot.LEGS))).append("\n");
        equipText.append("Feet:    ").append(formatStack(player.getItemBySlot(EquipmentSlot.FEET))).append("\n");
        equipText.append("MainHand:").append(formatStack(player.getMainHandItem())).append("\n");
        equipText.append("OffHand: ").append(formatStack(player.getOffhandItem()));

        embed.addField("Equipped Armor & Hands", "```text\n" + equipText + "\n```", false);

        Inventory inv = player.getInventory();
        List<String> mainItems = new ArrayList<>();
        // Only indices 0–35 are scanned; armor and offhand are already shown in the equipment
        // field above.
        for (int i = 0; i < 36; i++) {
            ItemStack stack = inv.getItem(i);
            if (!stack.isEmpty()) {
                // Hotbar slots 0–8 get a 1-based "H" label and the rest keep their raw two-digit
                // index. For example, index 3 gives "H4" and index 12 gives "12".
                String slotLabel = (i < 9) ? String.format("H%d", i + 1) : String.format("%02d", i);
                mainItems.add("[" + slotLabel + "] " + formatStack(stack));
            }
        }

        // The cap of 950 leaves room for the code-fence wrapper within Discord's 1024-character
        // limit on a field value. The field title counts only the slots that were filled, not the
        // slots that were shown.
        String invBody = mainItems.isEmpty() ? "Empty" : truncateLines(mainItems, 950);
        embed.addField("Main Inventory (" + mainItems.size() + "/36 slots used)", "```text\n" + invBody + "\n```", false);
    }

    private static void appendEnderChest(EmbedBuilder embed, ServerPlayer player) {
        PlayerEnderChestContainer enderChestInventory = player.getEnderChestInventory();
        List<String> ecItems = new ArrayList<>();
        for (int i = 0; i < enderChestInventory.getContainerSize(); i++) {
            ItemStack stack = enderChestInventory.getItem(i);
            if (!stack.isEmpty()) {
                // Ender chest labels are 1-based, unlike the main inventory, so container index 0
                // prints as "[01]".
                ecItems.add(String.format("[%02d] %s", i + 1, formatStack(stack)));
            }
        }

        String ecBody = ecItems.isEmpty() ? "Empty" : truncateLines(ecItems, 950);
        embed.addField("Ender Chest (" + ecItems.size() + "/" + enderChestInventory.getContainerSize() + " slots used)", "```text\n" + ecBody + "\n```", false);
    }

    /**
     * Produces a single line: name and count, remaining durability only when damaged, and a flag
     * only when enchanted. Null or empty stacks give "None".
     */
    private static String formatStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "None";
        }

        // Backticks are swapped for apostrophes so an item's custom name can't close the
        // surrounding code block.
        String name = stack.getHoverName().getString().replace("`", "'");
        int count = stack.getCount();

        StringBuilder sb = new StringBuilder();
        sb.append(name).append(" x").append(count);

        // Durability shows what is left rather than the damage taken. A stack with max 250 and
        // damage 40 prints "(Durability: 210/250)".
        if (stack.isDamageableItem() && stack.getDamageValue() > 0) {
            int maxDurability = stack.getMaxDamage();
            int remaining = maxDurability - stack.getDamageValue();
            sb.append(" (Durability: ").append(remaining).append("/").append(maxDurability).append(")");
        }

        // Only the presence of enchantments is flagged; their names and levels are not listed.
        ItemEnchantments enchantments = stack.getEnchantments();
        if (!enchantments.isEmpty()) {
            sb.append(" [Enchanted]");
        }

        return sb.toString();
    }

    /**
     * Joins lines with newlines until the next line would break the budget, then appends a count
     * of the lines that were left out.
     */
    private static String truncateLines(List<String> lines, int maxLength) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // Each check reserves 25 characters for the overflow suffix. With 900 characters built
            // and a 30-character line, 900+30+25=955 exceeds 950, so the suffix reports this line
            // and all later ones as "more items". If the first line alone fails the check, only
            // the suffix is returned.
            if (sb.length() + line.length() + 25 > maxLength) {
                sb.append("... (+").append(lines.size() - i).append(" more items)");
                break;
            }
            // The separator goes only between lines, so the result has no leading newline.
            if (!sb.isEmpty()) {
                sb.append("\n");
            }
            sb.append(line);
        }
        return sb.toString();
    }
}
