// Stand-in for Minecraft's chat formatting codes (Minecraft is not served here).
package net.minecraft;

public enum ChatFormatting {
    BLUE, GREEN, GOLD, GRAY, RED, YELLOW, WHITE, BOLD
}
