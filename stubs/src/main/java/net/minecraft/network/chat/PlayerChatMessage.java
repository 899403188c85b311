// Stand-in for Minecraft's signed chat message (Minecraft is not served here).
package net.minecraft.network.chat;

public record PlayerChatMessage(Component decoratedContent) {
}
