/*
 * Holds the mod's settings in public static fields and fills them from main.toml in a mindserv
 * folder under the Fabric config directory. load creates the folder and writes a commented default
 * file when either is missing, then reads each key with a fallback value. Other classes read the
 * fields directly, so they see the initial values until load has run. setLogOnlyOpCommands changes
 * one setting both in memory and on disk, and the is/has methods report whether key values differ
 * from the defaults the template writes.
 */
package com.belnevel.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BelneVelConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("BelnevelConfig");
    /**
     * Resolved once when the class loads; the log messages in load name the same mindserv folder.
     */
    public static final Path CONFIG_DIR = FabricLoader.getInstance().getConfigDir().resolve("mindserv");
    private static final Path CONFIG_FILE = CONFIG_DIR.resolve("main.toml");

    // Config Properties
    public static String botToken = "PASTE_YOUR_BOT_TOKEN_HERE";
    public static String logChannelId = "PASTE_YOUR_LOG_CHANNEL_ID_HERE";
    /**
     * volatile, unlike the other fields, since setLogOnlyOpCommands can change it after startup
     * while other threads read it.
     */
    public static volatile boolean logOnlyOpCommands = true;
    /**
     * load raises any stored value below 2000 to 2000.
     */
    public static int flushIntervalMs = 2500;
    
    // Chat Bridge Settings
    public static boolean chatBridgeEnabled = true;
    public static String chatChannelId = "PASTE_YOUR_CHAT_CHANNEL_ID_HERE";
    
    // Role Linking Settings
    public static String guildId = "";
    public static String bedrockRoleId = "PASTE_BEDROCK_ROLE_ID_HERE";
    public static String linkedRoleId = "";
    public static String bedrockUsernamePrefix = ".";

    // Maintenance Settings
    public static String defaultMaintenanceReason = "Scheduled server maintenance";

    public static void load() {
        try {
            // Each step runs only when its target is missing, so an existing main.toml with user
            // edits is never overwritten.
            if (!Files.exists(CONFIG_DIR)) {
                Files.createDirectories(CONFIG_DIR);
            }
            if (!Files.exists(CONFIG_FILE)) {
                writeDefaultToml();
            }

            // The file config is closed at the end of this block; the static fields keep the
            // values read from it.
            try (CommentedFileConfig config = CommentedFileConfig.builder(CONFIG_FILE)
                    .autosave()
                    .build()) {
                config.load();

                // getOrElse falls back to the field's current value here, so a missing key keeps
                // the earlier value; keys below that fall back to fixed literals reset their field
                // on every load instead.
                botToken = config.getOrElse("discord.bot_token", botToken);
                logChannelId = config.getOrElse("discord.log_channel_id", logChannelId);
                logOnlyOpCommands = config.getOrElse("logging.log_only_op_commands", true);
                // A stored 500 becomes 2000 while 3000 stays. The cast needs an Integer; any other
                // value type throws, the catch below logs it, and the fields after this line keep
                // their previous values.
                flushIntervalMs = Math.max(2000, (int) config.getOrElse("logging.flush_interval_ms", 2500));

                // Chat bridge settings
                chatBridgeEnabled = config.getOrElse("chat_bridge.enabled", true);
                chatChannelId = config.getOrElse("chat_bridge.chat_channel_id", chatChannelId);

                // Role Linking parameters
                guildId = config.getOrElse("linking.guild_id", "");
                bedrockRoleId = config.getOrElse("linking.bedrock_role_id", bedrockRoleId);
                linkedRoleId = config.getOrElse("linking.linked_role_id", "");
                bedrockUsernamePrefix = config.getOrElse("linking.bedrock_username_prefix", ".");
                
                // Maintenance settings
                defaultMaintenanceReason = config.getOrElse("maintenance.default_reason", defaultMaintenanceReason);
            }

            // Logged only after every field is read; an exception from creating, writing or
            // parsing the file goes to the error log instead, and fields assigned before it keep
            // their new values.
            LOGGER.info("[BelneVel] Loaded config/mindserv/main.toml");
        } catch (Exception e) {
            LOGGER.error("[BelneVel] Failed to load config/mindserv/main.toml", e);
        }
    }

    /**
     * The in-memory flag is set first, so it takes effect even if writing the file fails. Loading
     * before set and save keeps the other keys in main.toml intact.
     */
    public static void setLogOnlyOpCommands(boolean value) {
        logOnlyOpCommands = value;
        try (CommentedFileConfig config = CommentedFileConfig.builder(CONFIG_FILE)
                .sync().autosave()
                .build()) {
            config.load();
            config.set("logging.log_only_op_commands", value);
            config.save();
        } catch (Exception e) {
            LOGGER.error("[BelneVel] Failed to update log_only_op_commands in main.toml", e);
        }
    }

    /**
     * Called only when main.toml is absent; its key names and defaults need to match those read in
     * load.
     */
    private static void writeDefaultToml() throws IOException {
        String defaultContent = """
                [discord]
                # Your Discord Bot Token from https://discord.com/developers/applications
                bot_token = "PASTE_YOUR_BOT_TOKEN_HERE"
                # The Discord Text Channel ID where server logs / OP commands are sent
                log_channel_id = "PASTE_YOUR_LOG_CHANNEL_ID_HERE"
                
                [logging]
                # If true, ONLY commands executed by Operators (OPs) or Console are logged to Discord.
                # If false, all INFO/WARN/ERROR server console logs are streamed to Discord.
                log_only_op_commands = true
                # Interval in milliseconds to batch and flush logs (keep >= 2000 to avoid rate limits)
                flush_interval_ms = 2500
                
                [chat_bridge]
                # Enable two-way chat between Minecraft and a Discord channel
                enabled = true
                # The Discord Text Channel ID for player chat (leave blank to disable)
                chat_channel_id = "PASTE_YOUR_CHAT_CHANNEL_ID_HERE"
                
                [linking]
                # Optional Discord Server (Guild) ID. If left blank, BelneVel uses the server of log_channel_id.
                guild_id = ""
                # Discord Role ID given to Bedrock Edition players when they link their account
                bedrock_role_id = "PASTE_BEDROCK_ROLE_ID_HERE"
                # Optional Discord Role ID given to all linked players (both Java and Bedrock)
                linked_role_id = ""
                # Username prefix used by Geyser/Floodgate for Bedrock players
                bedrock_username_prefix = "."
                
                [maintenance]
                # Default reason shown to players when maintenance is scheduled
                default_reason = "Scheduled server maintenance"
                """;
        Files.writeString(CONFIG_FILE, defaultContent);
    }

    /**
     * True only when the token and log channel id are both non-blank and differ from the defaults
     * the template writes.
     */
    public static boolean isConfigured() {
        return !botToken.isBlank() && !botToken.equals("PASTE_YOUR_BOT_TOKEN_HERE") 
                && !logChannelId.isBlank() && !logChannelId.equals("PASTE_YOUR_LOG_CHANNEL_ID_HERE");
    }

    /**
     * ChatBridgeManager calls this on every event, so the bridge is active only while it is
     * enabled and chatChannelId is non-blank and not the template default.
     */
    public static boolean isChatBridgeActive() {
        return chatBridgeEnabled && !chatChannelId.isBlank() && !chatChannelId.equals("PASTE_YOUR_CHAT_CHANNEL_ID_HERE");
    }

    /**
     * Same pattern for the Bedrock role: a blank id or the template default means no role is
     * configured.
     */
    public static boolean hasBedrockRoleConfigured() {
        return !bedrockRoleId.isBlank() && !bedrockRoleId.equals("PASTE_BEDROCK_ROLE_ID_HERE");
    }

    public static boolean hasLinkedRoleConfigured() {
        return !linkedRoleId.isBlank() && !linkedRoleId.equals("PASTE_LINKED_ROLE_ID_HERE");
    }
}
