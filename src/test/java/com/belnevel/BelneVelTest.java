package com.belnevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnevel.command.DiscordCommandSource;
import com.belnevel.config.BelneVelConfig;
import com.belnevel.linking.LinkManager;
import com.belnevel.logging.DiscordLogAppender;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import standin.DiscordStandIn;
import standin.MinecraftHost;

/**
 * The mod as the stand-in host loads it, with its bot logged in to the Discord stand-in; one test a job, in
 * order, on one server that the last test halts.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BelneVelTest {
    private static final String ALICE = "150000000000000031";
    private static final String BOB = "150000000000000032";
    private static DiscordStandIn discord;
    private static MinecraftServer server;
    private static Path configDir;

    @BeforeAll
    static void start(@TempDir Path gameDir) throws Exception {
        discord = new DiscordStandIn(0);
        System.setProperty("belnevel.discord.api", discord.apiUrl());
        configDir = Files.createDirectories(gameDir.resolve("config/mindserv"));
        // A partial file: absent keys keep their defaults, and the flush interval is raised to 2000.
        Files.writeString(configDir.resolve("main.toml"), """
                [discord]
                bot_token = "standin-bot-token"
                log_channel_id = "150000000000000101"
                [logging]
                flush_interval_ms = 1000
                [chat_bridge]
                chat_channel_id = "150000000000000102"
                [linking]
                linked_role_id = "150000000000000201"
                bedrock_role_id = "150000000000000202"
                """);
        server = MinecraftHost.start(gameDir);
        MinecraftHost.command(server, "join Steve");
        MinecraftHost.command(server, "join .Alex");
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean(), what);
    }

    private static boolean discordSaw(String text) {
        return discord.log.stream().anyMatch(line -> line.contains(text));
    }

    private static void awaitDiscord(String text) throws InterruptedException {
        await(text, () -> discordSaw(text));
    }

    private static boolean playerSaw(String name, String text) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        return player != null && player.messages.stream().anyMatch(m -> m.getString().contains(text));
    }

    private static String lastCode(String name) {
        String code = null;
        for (Component message : server.getPlayerList().getPlayerByName(name).messages) {
            Matcher m = Pattern.compile("code is: (\\d{6})").matcher(message.getString());
            code = m.find() ? m.group(1) : code;
        }
        return code;
    }

    private static String linkCode(String player, String discordId) throws InterruptedException {
        String before = lastCode(player);
        MinecraftHost.command(server, "as " + player + " /link " + discordId);
        await("a new code for " + player, () -> lastCode(player) != null && !lastCode(player).equals(before));
        return lastCode(player);
    }

    @Test
    @Order(1)
    void startLogsInWithConfigDefaults() throws Exception {
        awaitDiscord("[commands] verify, inspect, maintenance, console, logmode");
        assertEquals(2000, BelneVelConfig.flushIntervalMs);
        assertEquals("Scheduled server maintenance", BelneVelConfig.defaultMaintenanceReason);
        assertTrue(Files.exists(configDir.resolve("links.toml")));

        Path mainToml = configDir.resolve("main.toml");
        String ours = Files.readString(mainToml);
        Files.delete(mainToml);
        BelneVelConfig.load();
        assertTrue(Files.readString(mainToml).contains("PASTE_YOUR_BOT_TOKEN_HERE"));
        assertFalse(BelneVelConfig.isConfigured());
        Files.writeString(mainToml, ours);
        BelneVelConfig.load();
        assertTrue(BelneVelConfig.isConfigured());
    }

    @Test
    @Order(2)
    void linkSendsCodeByDm() throws Exception {
        MinecraftHost.command(server, "as Steve /link 12345");
        MinecraftHost.command(server, "as Steve /link 150000000000000099");
        await("bad ID", () -> playerSaw("Steve", "Invalid Discord User ID"));
        await("unknown member", () -> playerSaw("Steve", "Could not find a member with Discord ID 150000000000000099"));
        LinkManager.initiateLink(server.getPlayerList().getPlayerByName("Steve"), BOB, null);
        assertTrue(playerSaw("Steve", "Discord bot is currently offline."));
        String code = linkCode("Steve", BOB);
        await("DM to bob", () -> discordSaw("[DM bob]") && discordSaw("Verification Code: **`" + code));
    }

    @Test
    @Order(3)
    void verifySavesLinkAndAddsRoles() throws Exception {
        String steveCode = linkCode("Steve", BOB);
        discord.slash("alice", "/verify code:" + steveCode);
        discord.slash("bob", "/verify code:nothing");
        awaitDiscord("[reply alice ephemeral] [Error] This verification code belongs to a different Discord user.");
        awaitDiscord("[reply bob ephemeral] [Error] Invalid or expired");
        discord.slash("bob", "/verify code:" + steveCode);
        await("Steve told", () -> playerSaw("Steve", "now linked to Discord user bob (Java Edition)"));
        awaitDiscord("[role] bob +Linked");
        assertFalse(discordSaw("[role] bob +Bedrock"));
        assertTrue(Files.readString(configDir.resolve("links.toml")).contains(BOB));

        String expired = linkCode(".Alex", ALICE);
        Field field = LinkManager.class.getDeclaredField("PENDING_CODES");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, LinkManager.PendingLink> pending = (Map<String, LinkManager.PendingLink>) field.get(null);
        pending.replaceAll((c, p) -> new LinkManager.PendingLink(p.playerUuid(), p.playerName(), p.discordId(), p.isBedrock(), 0));
        discord.slash("alice", "/verify code:" + expired);
        awaitDiscord("[reply alice ephemeral] [Error] Invalid or expired");
        discord.slash("alice", "/verify code:" + linkCode(".Alex", ALICE));
        await("Bedrock role", () -> discordSaw("[role] alice +Bedrock") && discordSaw("Bedrock Edition role granted."));
    }

    @Test
    @Order(4)
    void unlinkRemovesLink() throws Exception {
        MinecraftHost.command(server, "as Steve /unlink");
        await("unlinked", () -> playerSaw("Steve", "Your Discord account has been unlinked."));
        assertFalse(Files.readString(configDir.resolve("links.toml")).contains(BOB));
        MinecraftHost.command(server, "as Steve /unlink");
        await("not linked", () -> playerSaw("Steve", "Your account is not currently linked."));
    }

    @Test
    @Order(5)
    void rolesSyncOnJoin() throws Exception {
        long before = discord.log.stream().filter(l -> l.equals("[role] alice +Bedrock")).count();
        MinecraftHost.command(server, "leave .Alex");
        MinecraftHost.command(server, "join .Alex");
        await("roles again", () -> discord.log.stream().filter(l -> l.equals("[role] alice +Bedrock")).count() > before);
    }

    @Test
    @Order(6)
    void chatGoesToDiscord() throws Exception {
        MinecraftHost.command(server, "chat Steve hi @everyone and @here");
        awaitDiscord("[#chat] BelneVel: **<Steve>** hi @\u200beveryone and @\u200bhere");
    }

    @Test
    @Order(7)
    void joinAndLeaveNotices() throws Exception {
        MinecraftHost.command(server, "join Herobrine");
        MinecraftHost.command(server, "leave Herobrine");
        awaitDiscord("[#chat] BelneVel: [+] **Herobrine** joined the server.");
        awaitDiscord("[#chat] BelneVel: [-] **Herobrine** left the server.");
    }

    @Test
    @Order(8)
    void discordChatReachesPlayers() throws Exception {
        discord.post("helperbot", "chat", "from a bot");
        discord.post("webhook:Hook", "chat", "from a hook");
        discord.post("alice", "general", "elsewhere");
        discord.post("bob", "chat", "");
        discord.post("bob", "chat", "", "only.png");
        discord.post("alice", "chat", "hello", "a.png", "b.txt");
        await("alice's message", () -> playerSaw("Steve", "[Discord] <alice> hello [Attachment: a.png, b.txt]"));
        assertTrue(playerSaw("Steve", "[Discord] <bob> [Attachment: only.png]"));
        ServerPlayer steve = server.getPlayerList().getPlayerByName("Steve");
        assertEquals(2, steve.messages.stream().filter(m -> m.getString().startsWith("[Discord]")).count());
    }

    @Test
    @Order(9)
    void opCommandsAreBatchedToLogChannel() throws Exception {
        MinecraftHost.command(server, "op Steve");
        MinecraftHost.command(server, "as Steve /say hello ops");
        MinecraftHost.command(server, "as .Alex /say not an op");
        awaitDiscord("Steve executed: /say hello ops");
        assertFalse(discordSaw(".Alex executed"));

        long before = discord.log.stream().filter(l -> l.startsWith("[#log]")).count();
        for (int i = 0; i < 60; i++) {
            DiscordLogAppender.recordOpCommand("Batcher", "/say line " + i + " ".repeat(30));
        }
        DiscordLogAppender.recordOpCommand("Batcher", "/" + "a".repeat(2500));
        await("the long line, cut", () -> discordSaw("a".repeat(1800)));
        assertTrue(before + 3 <= discord.log.stream().filter(l -> l.startsWith("[#log]")).count());
        assertTrue(discord.log.stream().allMatch(l -> !l.startsWith("[#log]") || l.length() <= "[#log] BelneVel: ".length() + 2000));
    }

    @Test
    @Order(10)
    void logmodeSavesAndStreamsAllLogs() throws Exception {
        discord.slash("bob", "/logmode op_only:false");
        discord.slash("alice", "/logmode op_only:false");
        awaitDiscord("[reply alice] Log channel now streams all INFO");
        assertTrue(discordSaw("[refused] bob lacks permission for /logmode"));
        assertTrue(Files.readString(configDir.resolve("main.toml")).contains("log_only_op_commands = false"));
        LoggerFactory.getLogger("net.dv8tion.Test").info("JDA's own line");
        LoggerFactory.getLogger("Test").debug("a debug line");
        LoggerFactory.getLogger("Test").info("an info line");
        awaitDiscord("INFO]: an info line");
        assertFalse(discordSaw("JDA's own line") || discordSaw("a debug line"));
        discord.slash("alice", "/logmode op_only:true");
        await("op only again", () -> BelneVelConfig.logOnlyOpCommands);
    }

    @Test
    @Order(11)
    void inspectShowsPlayer() throws Exception {
        MinecraftHost.command(server, "item Steve inventory 0 diamond_sword 1 61/1561 enchanted");
        MinecraftHost.command(server, "item Steve inventory 9 dirt 64");
        MinecraftHost.command(server, "item Steve inventory 39 iron_helmet 1 5/165");
        MinecraftHost.command(server, "item Steve enderchest 0 elytra");
        MinecraftHost.command(server, "join Notch");
        discord.slash("alice", "/inspect player:Steve");
        awaitDiscord("[embed] Player Inspection: Steve (ALL)");
        assertTrue(discordSaw("[H1] diamond_sword x1 (Durability: 1500/1561) [Enchanted]\n[09] dirt x64"));
        assertTrue(discordSaw("Head:    iron_helmet x1 (Durability: 160/165)") && discordSaw("[01] elytra x1"));

        ServerPlayer notch = server.getPlayerList().getPlayerByName("Notch");
        for (int i = 0; i < 36; i++) {
            notch.getInventory().setItem(i, new ItemStack("a_rather_long_item_name_for_slot_" + i, 1, 0, 0, false));
        }
        discord.slash("alice", "/inspect player:Notch view:inventory");
        discord.slash("alice", "/inspect player:Nobody");
        awaitDiscord("[reply alice ephemeral] [Error] Player `Nobody` is not online.");
        awaitDiscord("Main Inventory (36/36 slots used): ```text\n[H1] a_rather_long_item_name_for_slot_0 x1");
        assertTrue(discordSaw("... (+15 more items)"));
    }

    @Test
    @Order(12)
    void consoleRepliesWithOutput() throws Exception {
        discord.slash("alice", "/console command:list");
        discord.slash("alice", "/console command:nosuch");
        awaitDiscord("There are 3 of a max of 20 players online: Steve, .Alex, Notch");
        awaitDiscord("Unknown or incomplete command: nosuch");

        DiscordCommandSource output = new DiscordCommandSource();
        assertEquals("Command executed successfully (no output returned).", output.getOutput());
        output.sendSystemMessage(Component.literal("x".repeat(1900)));
        assertEquals("x".repeat(1850) + "\n... (truncated)", output.getOutput());
    }

    @Test
    @Order(13)
    void maintenanceWarnsAndHaltsThenStopFlushes() throws Exception {
        discord.slash("alice", "/maintenance start minutes:1 reason:New disks");
        awaitDiscord("[reply alice] Maintenance started: the server stops in 1 minute(s). Reason: New disks");
        discord.slash("alice", "/maintenance start minutes:2");
        discord.slash("alice", "/maintenance status");
        discord.slash("alice", "/maintenance cancel");
        awaitDiscord("[reply alice ephemeral] [Error] A maintenance countdown is already active.");
        awaitDiscord("[reply alice] Maintenance active: the server stops in ");
        await("cancelled", () -> playerSaw("Steve", "Scheduled maintenance has been cancelled!"));

        discord.slash("alice", "/maintenance start minutes:1");
        await("scheduled", () -> playerSaw("Steve", "Maintenance scheduled (Scheduled server maintenance)"));
        DiscordLogAppender.recordOpCommand("Tester", "/queued before stop");
        server.execute(() -> {
            for (int i = 0; i < 1200; i++) {
                server.tickServer();
            }
        });
        server.getRunningThread().join(20000);
        assertFalse(server.getRunningThread().isAlive());
        ServerPlayer steve = server.getPlayerList().getPlayerByName("Steve");
        assertEquals(8, steve.messages.stream().filter(m -> m.getString().contains("second(s)!")).count());
        assertTrue(playerSaw("Steve", "in 1 second(s)!") && playerSaw("Steve", "Server is shutting down now: Scheduled server maintenance"));
        assertTrue(discordSaw("Tester executed: /queued before stop"));
        await("bot shut down", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("JDA MainWS")));
    }
}
