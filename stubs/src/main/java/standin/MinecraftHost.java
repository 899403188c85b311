// Stand-in for Fabric Loader and the dedicated server's launcher (neither is served here): loads the mod
// that fabric.mod.json on the classpath names, runs its mixins' @Inject HEAD methods at the head of their
// targets, starts the stand-in server and reads console lines.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Console lines: join NAME, leave NAME, chat NAME TEXT, as NAME COMMAND, item NAME inventory|enderchest SLOT
 * ITEM [COUNT] [DAMAGE/MAX] [enchanted]; any other line is a server command run by the console (list, say,
 * op, stop).
 */
public class MinecraftHost {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftHost");
    private static final Map<String, List<Injection>> HEAD_INJECTIONS = new ConcurrentHashMap<>();

    private record Injection(Object mixin, Method method) {
    }

    public static void main(String[] args) throws Exception {
        MinecraftServer server = start(Path.of(""));
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    command(server, line);
                }
            } catch (Exception e) {
                LOGGER.error("Console failed", e);
            }
        }, "Server console handler");
        console.setDaemon(true);
        console.start();
        server.getRunningThread().join();
        System.exit(0);
    }

    public static MinecraftServer start(Path gameDir) throws Exception {
        FabricLoader.getInstance().gameDir = gameDir;
        ObjectMapper json = new ObjectMapper();
        ClassLoader loader = MinecraftHost.class.getClassLoader();
        JsonNode mod = json.readTree(loader.getResource("fabric.mod.json"));
        LOGGER.info("Loading mod {} {}", mod.path("id").asText(), mod.path("version").asText());
        for (JsonNode config : mod.path("mixins")) {
            loadMixins(json.readTree(loader.getResource(config.asText())), loader);
        }
        // Only "main" entrypoints run in this stub, while Fabric Loader on a dedicated server also
        // runs "server" entrypoints after them.
        for (JsonNode entrypoint : mod.path("entrypoints").path("main")) {
            ((ModInitializer) Class.forName(entrypoint.asText()).getConstructor().newInstance()).onInitialize();
        }
        MinecraftServer server = new MinecraftServer();
        registerVanillaCommands(server);
        server.start();
        return server;
    }

    private static void loadMixins(JsonNode config, ClassLoader loader) throws Exception {
        // Only the "server" list of the mixin config is loaded here, while Mixin also applies the
        // common "mixins" list on every side.
        for (JsonNode name : config.path("server")) {
            String className = config.path("package").asText() + "." + name.asText();
            ClassNode node = new ClassNode();
            try (InputStream in = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
                new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            }
            // @Mixin is kept in the class file only, so its targets are read with ASM.
            @SuppressWarnings("unchecked")
            List<Type> targets = (List<Type>) node.invisibleAnnotations.get(0).values.get(1);
            Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
            constructor.setAccessible(true);
            Object mixin = constructor.newInstance();
            for (Method method : mixin.getClass().getDeclaredMethods()) {
                Inject inject = method.getAnnotation(Inject.class);
                // Only the first injection point is read and only HEAD is kept, while Mixin also
                // applies other points such as RETURN or INVOKE.
                if (inject == null || !inject.at()[0].value().equals("HEAD")) {
                    continue;
                }
                method.setAccessible(true);
                for (Type target : targets) {
                    for (String targetMethod : inject.method()) {
                        // The key drops everything from "(" on, so one injection reaches every
                        // overload with that name, while Mixin matches the descriptor when one is
                        // given.
                        HEAD_INJECTIONS.computeIfAbsent(target.getClassName() + "#" + targetMethod.split("\\(")[0],
                                k -> new ArrayList<>()).add(new Injection(mixin, method));
                    }
                }
            }
        }
    }

    public static void runHeadInjections(Object target, String method, Object... args) {
        Object[] withInfo = Arrays.copyOf(args, args.length + 1);
        withInfo[args.length] = new CallbackInfo(method, false);
        for (Injection injection : HEAD_INJECTIONS.getOrDefault(target.getClass().getName() + "#" + method, List.of())) {
            try {
                injection.method().invoke(injection.mixin(), withInfo);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void registerVanillaCommands(MinecraftServer server) {
        CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
        PlayerList players = server.getPlayerList();
        dispatcher.register(Commands.literal("list").executes(c -> {
            List<String> names = players.getPlayers().stream().map(p -> p.getName().getString()).toList();
            // The maximum is fixed at 20 here, while vanilla reports the server's max-players
            // setting.
            c.getSource().sendSuccess(Component.literal("There are " + names.size() + " of a max of 20 players online: " + String.join(", ", names)));
            return names.size();
        }));
        dispatcher.register(Commands.literal("say").then(Commands.argument("message", StringArgumentType.greedyString()).executes(c -> {
            players.broadcastSystemMessage(Component.literal("[" + c.getSource().getTextName() + "] " + StringArgumentType.getString(c, "message")), false);
            return 1;
        })));
        dispatcher.register(Commands.literal("op").then(Commands.argument("targets", StringArgumentType.word()).executes(c -> {
            ServerPlayer player = players.getPlayerByName(StringArgumentType.getString(c, "targets"));
            if (player == null) {
                throw new CommandSyntaxException("No player was found");
            }
            player.permissionLevel = 4;
            c.getSource().sendSuccess(Component.literal("Made " + player.getName().getString() + " a server operator"));
            return 1;
        })));
        dispatcher.register(Commands.literal("stop").executes(c -> {
            c.getSource().sendSuccess(Component.literal("Stopping the server"));
            server.halt(false);
            return 1;
        }));
    }

    /**
     * Runs one console line on the server thread.
     */
    public static void command(MinecraftServer server, String line) {
        String[] words = line.trim().split(" ", 3);
        server.execute(() -> {
            PlayerList players = server.getPlayerList();
            if (!List.of("join", "leave", "chat", "as", "item").contains(words[0])) {
                server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line.trim());
                return;
            }
            ServerPlayer player = players.getPlayerByName(words[1]);
            String rest = words.length > 2 ? words[2] : "";
            if (words[0].equals("join")) {
                if (player != null) {
                    return;
                }
                ServerPlayer joined = new ServerPlayer(words[1], UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8)));
                players.getPlayers().add(joined);
                players.broadcastSystemMessage(Component.literal(words[1] + " joined the game").withStyle(ChatFormatting.YELLOW), false);
                ServerPlayConnectionEvents.JOIN.invoke(l -> l.onPlayReady(new ServerGamePacketListenerImpl(joined), null, server));
            } else if (player == null) {
                LOGGER.warn("No player named {} is online", words[1]);
            } else if (words[0].equals("leave")) {
                players.getPlayers().remove(player);
                ServerPlayConnectionEvents.DISCONNECT.invoke(l -> l.onPlayDisconnect(new ServerGamePacketListenerImpl(player), server));
                players.broadcastSystemMessage(Component.literal(words[1] + " left the game").withStyle(ChatFormatting.YELLOW), false);
            } else if (words[0].equals("chat")) {
                players.broadcastSystemMessage(Component.literal("<" + words[1] + "> " + rest), false);
                ServerMessageEvents.CHAT_MESSAGE.invoke(l -> l.onChatMessage(new PlayerChatMessage(Component.literal(rest)), player, new ChatType.Bound()));
            } else if (words[0].equals("as")) {
                server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), rest);
            } else {
                String[] item = rest.split(" ");
                String[] damage = item.length > 4 && item[4].contains("/") ? item[4].split("/") : new String[] {"0", "0"};
                Container container = item[0].equals("enderchest") ? player.getEnderChestInventory() : player.getInventory();
                container.setItem(Integer.parseInt(item[1]), new ItemStack(item[2], item.length > 3 ? Integer.parseInt(item[3]) : 1,
                        Integer.parseInt(damage[0]), Integer.parseInt(damage[1]), rest.endsWith(" enchanted")));
            }
        });
    }
}
