/*
 * Bridges chat between a Minecraft server and one Discord text channel in both directions. init
 * stores the server and JDA handles in volatile statics and registers Fabric callbacks that
 * forward player chat, joins and disconnects to the channel named by chatChannelId.
 * onDiscordMessage takes inbound Discord messages and broadcasts them to every player on the
 * server thread. Each path first checks isChatBridgeActive and a non-null handle, so nothing is
 * relayed before init runs or while the bridge is off in the config.
 */
package com.belnevel.chat;

import com.belnevel.config.BelneVelConfig;

import java.util.Collections;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.utils.messages.MessageCreateBuilder;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class ChatBridgeManager {
    /**
     * Written by init and read from the thread that delivers Discord events, hence volatile; both
     * stay null until init runs.
     */
    private static volatile MinecraftServer serverInstance;
    private static volatile JDA jdaInstance;

    public static void init(MinecraftServer server, JDA jda) {
        serverInstance = server;
        jdaInstance = jda;

        // 1. Mirror all Minecraft player chat to Discord
        ServerMessageEvents.CHAT_MESSAGE.register((message, sender, params) -> {
            // Checked on each message rather than at registration, so later changes to the config
            // values apply at once.
            if (!BelneVelConfig.isChatBridgeActive() || jdaInstance == null) return;

            // Looked up by id on every message; if the id matches no channel visible to the bot,
            // the message is dropped silently.
            TextChannel chatChannel = jdaInstance.getTextChannelById(BelneVelConfig.chatChannelId);
            if (chatChannel == null) return;

            String playerName = sender.getName().getString();
            // Uses the decorated content, the text after server chat decoration, flattened to a
            // plain string.
            String content = message.decoratedContent().getString();

            // Sanitize inputs before rendering into standard message builder
            String messageText = sanitizeForDiscord(content);
            // Mentions are disabled for the whole message, so even the player name, which is not
            // sanitized, cannot ping anyone; player Steve saying hi shows as **<Steve>** hi.
            MessageCreateBuilder msgBuilder = new MessageCreateBuilder()
                    .setContent("**<" + playerName + ">** " + messageText)
                    .setAllowedMentions(Collections.emptyList());

            // queue sends asynchronously, so the chat callback does not wait on Discord.
            chatChannel.sendMessage(msgBuilder.build()).queue();
        });

        // 2. Notify Discord when a player joins Minecraft
        ServerPlayConnectionEvents.JOIN.register((handler, sender, mcServer) -> {
            sendBridgeNotice("[+] **" + handler.player.getName().getString() + "** joined the server.");
        });

        // 3. Notify Discord when a player leaves Minecraft
        ServerPlayConnectionEvents.DISCONNECT.register((handler, mcServer) -> {
            sendBridgeNotice("[-] **" + handler.player.getName().getString() + "** left the server.");
        });
    }

    /**
     * Relays a Discord message into Minecraft chat, returning early when the bridge is inactive,
     * init has not run, the author is a bot or webhook, or the channel id differs from
     * chatChannelId.
     */
    public static void onDiscordMessage(MessageReceivedEvent event) {
        if (!BelneVelConfig.isChatBridgeActive() || serverInstance == null) return;

        // Ignore bots (prevents loops) and webhooks
        if (event.getAuthor().isBot() || event.isWebhookMessage()) return;
        
        // Target only the configured chat channel
        if (!event.getChannel().getId().equals(BelneVelConfig.chatChannelId)) return;

        // Prefers the guild member's display name, which can be a server nickname; getMember is
        // null outside a guild, so the account's own effective name is used then.
        String author = event.getMember() != null ? event.getMember().getEffectiveName() : event.getAuthor().getEffectiveName();
        // getContentDisplay shows mentions as readable names instead of raw ids; trimming makes a
        // whitespace-only message count as empty below.
        String text = event.getMessage().getContentDisplay().trim();

        // Handle attachments or empty messages
        if (!event.getMessage().getAttachments().isEmpty()) {
            // File names are joined with commas, e.g. text look with a.png and b.txt becomes look
            // [Attachment: a.png, b.txt].
            String attachmentNames = event.getMessage().getAttachments().stream()
                    .map(Message.Attachment::getFileName)
                    .reduce((a, b) -> a + ", " + b)
                    .orElse("file");
            text = text.isEmpty() ? "[Attachment: " + attachmentNames + "]" : text + " [Attachment: " + attachmentNames + "]";
        }

        // Reached only when the message had neither text nor attachments.
        if (text.isEmpty()) return;

        // Broadcast to Minecraft server with nicely styled chat components
        final String finalMessage = text;
        // execute hands the building and broadcast to the server's main thread instead of running
        // them on the thread that delivered the Discord event.
        serverInstance.execute(() -> {
            Component formatted = Component.empty()
                    .append(Component.literal("[Discord] ").withStyle(ChatFormatting.BLUE, ChatFormatting.BOLD))
                    .append(Component.literal("<" + author + "> ").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(finalMessage).withStyle(ChatFormatting.WHITE));
            
            // The false argument sends it as a chat line rather than as an action-bar overlay.
            serverInstance.getPlayerList().broadcastSystemMessage(formatted, false);
        });
    }

    /**
     * Sends plain text with the same activity and handle checks as the chat callback; a missing
     * channel drops the notice.
     */
    private static void sendBridgeNotice(String notice) {
        if (!BelneVelConfig.isChatBridgeActive() || jdaInstance == null) return;
        TextChannel chatChannel = jdaInstance.getTextChannelById(BelneVelConfig.chatChannelId);
        if (chatChannel != null) {
            chatChannel.sendMessage(notice).queue();
        }
    }

    /**
     * A zero-width space after the @ keeps the text looking the same while Discord no longer reads
     * it as a mass mention; matching is literal, case-sensitive and covers every occurrence.
     */
    private static String sanitizeForDiscord(String input) {
        // Prevent accidental @everyone / @here mentions
        return input.replace("@everyone", "@\u200beveryone").replace("@here", "@\u200bhere");
    }
}
