// Stand-in for Minecraft's server world (Minecraft is not served here): only its dimension.
package net.minecraft.server.level;

public record ServerLevel(String dimension) {
}
