// Stand-in for Minecraft's chat type (Minecraft is not served here).
package net.minecraft.network.chat;

public class ChatType {
    public record Bound() {
    }
}
