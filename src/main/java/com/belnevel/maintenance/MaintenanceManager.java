package com.belnevel.maintenance;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/**
 * Handles scheduled downtime and broadcasts automatic in-game shutdown alerts.
 */
public class MaintenanceManager {

    /**
     * -1 means no countdown. All reads and writes go through the synchronized methods.
     */
    private static int ticksRemaining = -1;
    private static boolean active = false;
    private static String maintenanceReason = "Scheduled server maintenance";

    /**
     * Triggers a scheduled or immediate maintenance shutdown sequence.
     *
     * @param server Minecraft server instance
     * @param minutes Delay in minutes
     * @param reason Downtime reason
     * @return Success flag
     */
    public static synchronized boolean startMaintenance(MinecraftServer server, int minutes, String reason) {
        if (active) {
            return false;
        }

        active = true;
        // For example, 5 minutes gives 5 * 60 * 20 = 6000 ticks. A value of 0 makes the next tick
        // shut the server down.
        ticksRemaining = minutes * 60 * 20; // Minutes -> Seconds -> Ticks
        // A null or blank reason falls back to the default text.
        maintenanceReason = (reason == null || reason.isBlank()) ? "Scheduled server maintenance" : reason;

        if (minutes == 0) {
            broadcastWarning(server, "Server is shutting down immediately! Reason: " + maintenanceReason);
        } else {
            broadcastWarning(server, "Maintenance scheduled (" + maintenanceReason + "). Server stopping in " + minutes + " minute(s)!");
        }

        return true;
    }

    /**
     * Aborts a planned shutdown sequence.
     *
     * @param server Minecraft server instance
     * @return True if an active sequence was cancelled
     */
    public static synchronized boolean cancelMaintenance(MinecraftServer server) {
        if (!active) {
            return false;
        }

        active = false;
        ticksRemaining = -1;

        Component msg = Component.literal("[Belnevel] Scheduled maintenance has been cancelled!")
                .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD);
        server.getPlayerList().broadcastSystemMessage(msg, false);
        return true;
    }

    /**
     * @return True if the server is counting down to shutdown
     */
    public static synchronized boolean isActive() {
        return active;
    }

    /**
     * @return Remaining seconds until shutdown
     */
    public static synchronized int getSecondsRemaining() {
        // Rounds down: 119 ticks reports 5 seconds.
        return active ? Math.max(0, ticksRemaining / 20) : -1;
    }

    /**
     * Called every server tick to update warnings and shutdown server.
     *
     * @param server Minecraft server instance
     */
    public static synchronized void onServerTick(MinecraftServer server) {
        if (!active || ticksRemaining < 0) {
            return;
        }

        if (ticksRemaining > 0) {
            // Warnings fire only on whole-second ticks, at 20 ticks per second.
            if (ticksRemaining % 20 == 0) {
                int secondsLeft = ticksRemaining / 20;

                // Only thresholds the countdown passes are announced: a 4-minute start gets the 3-
                // and 1-minute warnings but not 10 or 5.
                if (secondsLeft == 600 || secondsLeft == 300 || secondsLeft == 180 || secondsLeft == 60) {
                    broadcastWarning(server, "Server stopping for maintenance in " + (secondsLeft / 60) + " minute(s)! (" + maintenanceReason + ")");
                } else if (secondsLeft == 30 || secondsLeft == 15 || secondsLeft == 10 || (secondsLeft <= 5 && secondsLeft >= 1)) {
                    broadcastWarning(server, "Server stopping for maintenance in " + secondsLeft + " second(s)!");
                }
            }
        }

        if (ticksRemaining == 0) {
            // Cleared before halting, so isActive is already false during shutdown.
            active = false;
            broadcastWarning(server, "Server is shutting down now: " + maintenanceReason);
            
            // Stop the server
            server.halt(false);
        }

        // Decrementing after the checks means the tick that sees 0 shuts down, and later ticks see
        // -1 and return early.
        ticksRemaining--;
    }

    /**
     * Sends formatted warning message to all in-game players.
     */
    private static void broadcastWarning(MinecraftServer server, String text) {
        Component message = Component.literal("[Belnevel] " + text)
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD);
        server.getPlayerList().broadcastSystemMessage(message, false);
    }
}
