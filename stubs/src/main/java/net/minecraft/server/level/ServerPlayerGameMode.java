// Stand-in for Minecraft's per-player game mode (Minecraft is not served here).
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    public GameType getGameModeForPlayer() {
        return GameType.SURVIVAL;
    }
}
