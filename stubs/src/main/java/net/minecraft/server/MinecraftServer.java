// Stand-in for Minecraft's dedicated server (Minecraft is not served here): its thread fires Fabric's
// lifecycle events, then runs 20 ticks a second, each running the tasks handed to execute and the tick event.
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.PlayerList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer implements CommandSource {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final Thread thread = new Thread(this::run, "Server thread");
    private volatile boolean running = true;

    public void start() throws InterruptedException {
        thread.start();
        started.await();
    }

    private void run() {
        CommandRegistrationCallback.EVENT.invoke(c -> c.register(commands.getDispatcher(), null, null));
        ServerLifecycleEvents.SERVER_STARTED.invoke(l -> l.onServerStarted(this));
        LOGGER.info("Done! For help, type \"help\"");
        started.countDown();
        while (running) {
            // Ticks follow a fixed 50 ms schedule with no catch-up after a slow tick, unlike
            // Minecraft, which runs late ticks back to back.
            long next = System.currentTimeMillis() + 50;
            tickServer();
            try {
                Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                running = false;
            }
        }
        LOGGER.info("Stopping server");
        ServerLifecycleEvents.SERVER_STOPPING.invoke(l -> l.onServerStopping(this));
    }

    public void tickServer() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error executing task", e);
            }
        }
        ServerTickEvents.END_SERVER_TICK.invoke(l -> l.onEndTick(this));
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * waitForShutdown is ignored and this returns at once, whereas Minecraft's halt(true) joins
     * the server thread before returning.
     */
    public void halt(boolean waitForShutdown) {
        running = false;
    }

    public Thread getRunningThread() {
        return thread;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, "Server", new PermissionSet(4), null);
    }

    @Override
    public void sendSystemMessage(Component component) {
        LOGGER.info(component.getString());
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
}
