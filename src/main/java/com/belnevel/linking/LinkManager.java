/*
 * Links Minecraft players to Discord users with a one-time six-digit code and keeps the links in
 * memory and in a TOML file. initiateLink checks the ID and the member's presence in the resolved
 * guild, stores a PendingLink under a fresh code, and sends the code both by DM and in game.
 * handleDiscordVerify, run from a slash command, purges expired codes, checks that the caller owns
 * the code, saves the link, grants configured roles and notifies the player on the server thread.
 * load fills LINKED_ACCOUNTS from disk; lookups, unlinking and role sync on join read only that
 * map. Both maps are concurrent because JDA callbacks write them as well.
 */
package com.belnevel.linking;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.belnevel.config.BelneVelConfig;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.UserSnowflake;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("BelneVel-Linking");
    private static final Path LINKS_FILE = BelneVelConfig.CONFIG_DIR.resolve("links.toml");
    /**
     * Only 17–20 ASCII digits are accepted, checked after trimming.
     */
    private static final Pattern DISCORD_ID_PATTERN = Pattern.compile("^[0-9]{17,20}$");
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * 5×60×1000 = 300,000 ms, which matches the "within 5 minutes" wording in the messages.
     */
    private static final long CODE_EXPIRY_MS = 5 * 60 * 1000;

    /**
     * Maps a player UUID string to a Discord ID, mirroring the [links] table of the file.
     */
    private static final Map<String, String> LINKED_ACCOUNTS = new ConcurrentHashMap<>();
    /**
     * Keyed by code. initiateLink removes a player's older entry before adding a new one, so each
     * player normally holds one live code.
     */
    private static final Map<String, PendingLink> PENDING_CODES = new ConcurrentHashMap<>();

    /**
     * expiresAt is an absolute epoch-millisecond time. isBedrock is captured when the link is
     * requested and later decides the Bedrock role.
     */
    public record PendingLink(UUID playerUuid, String playerName, String discordId, boolean isBedrock, long expiresAt) {}

    /**
     * Creates the directory and a seed file with an empty [links] table when they are missing,
     * then replaces the map's contents with the file's entries. Any exception is logged and not
     * rethrown.
     */
    public static void load() {
        try {
            if (!Files.exists(BelneVelConfig.CONFIG_DIR)) {
                Files.createDirectories(BelneVelConfig.CONFIG_DIR);
            }
            if (!Files.exists(LINKS_FILE)) {
                Files.writeString(LINKS_FILE, "# BelneVel Linked Accounts (UUID = \"DiscordID\")\n[links]\n");
            }

            try (CommentedFileConfig config = CommentedFileConfig.builder(LINKS_FILE).autosave().build()) {
                config.load();
                LINKED_ACCOUNTS.clear();

                Config linksSection = config.get("links");
                if (linksSection != null) {
                    for (Config.Entry entry : linksSection.entrySet()) {
                        // String.valueOf keeps a value stored as text even if the TOML holds it as
                        // a number.
                        LINKED_ACCOUNTS.put(entry.getKey(), String.valueOf((Object) entry.getValue()));
                    }
                }
            }
            LOGGER.info("[BelneVel] Loaded {} linked Discord accounts.", LINKED_ACCOUNTS.size());
        } catch (Exception e) {
            LOGGER.error("[BelneVel] Failed to load config/mindserv/links.toml", e);
        }
    }

    /**
     * The map is updated before the file write, so lookups see the link even when saving fails.
     * The file is reloaded before the set so other entries on disk are kept.
     */
    private static void saveLink(UUID playerUuid, String discordId) {
        LINKED_ACCOUNTS.put(playerUuid.toString(), discordId);
        try (CommentedFileConfig config = CommentedFileConfig.builder(LINKS_FILE).sync().autosave().build()) {
            config.load();
            config.set("links." + playerUuid, discordId);
            config.save();
        } catch (Exception e) {
            LOGGER.error("[BelneVel] Failed to save link to links.toml", e);
        }
    }

    public static boolean unlinkAccount(UUID playerUuid) {
        String removed = LINKED_ACCOUNTS.remove(playerUuid.toString());
        // An unknown UUID returns false without touching the file. A known one returns true even
        // if removal from the file fails and is only logged.
        if (removed == null) return false;

        try (CommentedFileConfig config = CommentedFileConfig.builder(LINKS_FILE).sync().autosave().build()) {
            config.load();
            config.remove("links." + playerUuid);
            config.save();
        } catch (Exception e) {
            LOGGER.error("[BelneVel] Failed to remove link from links.toml", e);
        }
        return true;
    }

    public static String getLinkedDiscordId(UUID playerUuid) {
        return LINKED_ACCOUNTS.get(playerUuid.toString());
    }

    public static boolean isBedrockPlayer(ServerPlayer player) {
        UUID uuid = player.getUUID();
        // UUIDs whose upper 64 bits are zero, or whose version is 0, skip both checks and count as
        // Bedrock directly.
        if (uuid.getMostSignificantBits() != 0L && uuid.version() != 0) {
            try {
                // The API is loaded by reflection so the mod runs without Floodgate present. Any
                // failure falls through to the prefix check.
                Class<?> apiClass = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
                Method getInstance = apiClass.getMethod("getInstance");
                Object apiInstance = getInstance.invoke(null);
                Method isFloodgatePlayer = apiClass.getMethod("isFloodgatePlayer", UUID.class);
                if ((Boolean) isFloodgatePlayer.invoke(apiInstance, uuid)) {
                    return true;
                }
            } catch (Exception e) {
                // Floodgate is not available; fall back to the username prefix
            }

            // An empty configured prefix disables this check and gives false. With the prefix "."
            // a player named ".Steve" counts as Bedrock.
            String prefix = BelneVelConfig.bedrockUsernamePrefix;
            return !prefix.isEmpty() && player.getName().getString().startsWith(prefix);
        }

        return true;
    }

    /**
     * The checks run in order (ID format, bot availability, guild), and each failure messages the
     * player and returns before any code is created.
     */
    public static void initiateLink(ServerPlayer player, String discordIdInput, JDA jda) {
        String discordId = discordIdInput.trim();
        if (!DISCORD_ID_PATTERN.matcher(discordId).matches()) {
            player.sendSystemMessage(Component.literal("[BelneVel] Invalid Discord User ID. Right-click your profile in Discord and click Copy User ID.").withStyle(ChatFormatting.RED));
            return;
        }

        if (jda == null) {
            player.sendSystemMessage(Component.literal("[BelneVel] Discord bot is currently offline. Please try again later.").withStyle(ChatFormatting.RED));
            return;
        }

        Guild guild = resolveGuild(jda);
        if (guild == null) {
            player.sendSystemMessage(Component.literal("[BelneVel] Could not resolve Discord server. Check guild_id or log_channel_id in main.toml.").withStyle(ChatFormatting.RED));
            return;
        }

        // The platform is decided here on the caller's thread and stored with the pending link,
        // not re-read at verification.
        boolean bedrock = isBedrockPlayer(player);

        // The lookup is asynchronous. A code is issued only if the ID belongs to a member of the
        // resolved guild; otherwise the error callback tells the player.
        guild.retrieveMemberById(discordId).queue(member -> {
            // Drops the player's previous code so that only the newest one can be redeemed.
            PENDING_CODES.values().removeIf(p -> p.playerUuid().equals(player.getUUID()));
            String code = generateSixDigitCode();
            long expiresAt = System.currentTimeMillis() + CODE_EXPIRY_MS;
            PENDING_CODES.put(code, new PendingLink(player.getUUID(), player.getName().getString(), discordId, bedrock, expiresAt));

            // DM failures, such as closed DMs, are ignored on purpose, because the player still
            // sees the code in game.
            member.getUser().openPrivateChannel().queue(dm -> {
                dm.sendMessage("**[BelneVel] Account Link Request**\nMinecraft Player: `" + player.getName().getString() + "`\nVerification Code: **`" + code + "`**\nRun `/verify code:" + code + "` inside the Discord server within 5 minutes to confirm.")
                        .queue(null, ignored -> {});
            }, ignored -> {});

            player.sendSystemMessage(Component.literal("[BelneVel] Your 6-digit verification code is: " + code).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            player.sendSystemMessage(Component.literal("[BelneVel] Run /verify code:" + code + " in the Discord server within 5 minutes to complete linking.").withStyle(ChatFormatting.YELLOW));
        }, error -> {
            player.sendSystemMessage(Component.literal("[BelneVel] Could not find a member with Discord ID " + discordId + " in the Discord server.").withStyle(ChatFormatting.RED));
        });
    }

    public static void handleDiscordVerify(SlashCommandInteractionEvent event, MinecraftServer mcServer) {
        // Assumes the "code" option is present; trimming tolerates stray spaces pasted with the
        // code.
        String code = event.getOption("code").getAsString().trim();
        long now = System.currentTimeMillis();
        // Expired entries are purged on every verify. The strict comparison keeps a code whose
        // expiresAt equals now.
        PENDING_CODES.values().removeIf(p -> p.expiresAt() < now);

        PendingLink pending = PENDING_CODES.get(code);
        if (pending == null) {
            event.reply("[Error] Invalid or expired verification code. Run `/link <discord_id>` in Minecraft to get a new 6-digit code.").setEphemeral(true).queue();
            return;
        }

        // Only the Discord user named in the request can redeem it, so a leaked code can't link
        // someone else's account.
        if (!event.getUser().getId().equals(pending.discordId())) {
            event.reply("[Error] This verification code belongs to a different Discord user.").setEphemeral(true).queue();
            return;
        }

        // The code is removed before saving so it can't be redeemed twice.
        PENDING_CODES.remove(code);
        saveLink(pending.playerUuid(), pending.discordId());

        // Falls back to the configured guild when the command has no guild, as with a DM.
        Guild guild = event.getGuild();
        if (guild == null) {
            guild = resolveGuild(event.getJDA());
        }

        if (guild != null) {
            assignConfiguredRoles(guild, pending.discordId(), pending.isBedrock());
        }

        String platform = pending.isBedrock() ? "Bedrock Edition" : "Java Edition";
        // The notice reflects the configuration only, since role assignment is queued and its
        // outcome is unknown here.
        String roleNotice = (pending.isBedrock() && BelneVelConfig.hasBedrockRoleConfigured()) ? "\n- **Role Assigned:** Bedrock Edition role granted." : "";
        event.reply("**[BelneVel] Account Linked Successfully**\n- **Minecraft Account:** `" + pending.playerName() + "`\n- **Platform:** `" + platform + "`" + roleNotice).setEphemeral(true).queue();

        // The message is scheduled through execute so the player lookup runs on the server thread.
        // Nothing is sent if the player is offline.
        if (mcServer != null) {
            mcServer.execute(() -> {
                ServerPlayer onlinePlayer = mcServer.getPlayerList().getPlayer(pending.playerUuid());
                if (onlinePlayer != null) {
                    onlinePlayer.sendSystemMessage(Component.literal("[BelneVel] Your Minecraft account is now linked to Discord user " + event.getUser().getName() + " (" + platform + ").").withStyle(ChatFormatting.GREEN));
                }
            });
        }
    }

    /**
     * Reapplies roles on every join for a linked player, using a fresh platform check rather than
     * the one stored at link time.
     */
    public static void syncRolesOnJoin(ServerPlayer player, JDA jda) {
        String discordId = getLinkedDiscordId(player.getUUID());
        if (discordId == null || jda == null) return;

        Guild guild = resolveGuild(jda);
        if (guild == null) return;

        assignConfiguredRoles(guild, discordId, isBedrockPlayer(player));
    }

    /**
     * Role additions are queued asynchronously and their failures only logged. A missing linked
     * role is skipped silently, while a missing Bedrock role is logged.
     */
    private static void assignConfiguredRoles(Guild guild, String discordId, boolean isBedrock) {
        UserSnowflake user = UserSnowflake.fromId(discordId);

        if (BelneVelConfig.hasLinkedRoleConfigured()) {
            Role linkedRole = guild.getRoleById(BelneVelConfig.linkedRoleId);
            if (linkedRole != null) {
                guild.addRoleToMember(user, linkedRole).queue(null, err -> LOGGER.warn("[BelneVel] Failed to assign linked_role_id to {}: {}", discordId, err.getMessage()));
            }
        }

        if (isBedrock && BelneVelConfig.hasBedrockRoleConfigured()) {
            Role bedrockRole = guild.getRoleById(BelneVelConfig.bedrockRoleId);
            if (bedrockRole != null) {
                guild.addRoleToMember(user, bedrockRole).queue(null, err -> LOGGER.warn("[BelneVel] Failed to assign bedrock_role_id to {}: {}", discordId, err.getMessage()));
            } else {
                LOGGER.warn("[BelneVel] Could not find Bedrock role with ID: {}", BelneVelConfig.bedrockRoleId);
            }
        }
    }

    private static String generateSixDigitCode() {
        String code;
        // Draws again until the code isn't pending. Values run from 000000 to 999999, zero-padded,
        // so 42 becomes "000042".
        do {
            code = String.format("%06d", RANDOM.nextInt(1_000_000));
        } while (PENDING_CODES.containsKey(code));
        return code;
    }

    /**
     * Prefers the configured guild ID. If it is blank or not found, uses the guild of the log
     * channel, and returns null when neither resolves.
     */
    private static Guild resolveGuild(JDA jda) {
        if (!BelneVelConfig.guildId.isBlank()) {
            Guild g = jda.getGuildById(BelneVelConfig.guildId.trim());
            if (g != null) return g;
        }
        TextChannel logChannel = jda.getTextChannelById(BelneVelConfig.logChannelId);
        return logChannel != null ? logChannel.getGuild() : null;
    }
}
