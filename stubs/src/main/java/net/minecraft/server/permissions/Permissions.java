// Stand-in for Minecraft's permission constants (Minecraft is not served here): the level each one needs.
package net.minecraft.server.permissions;

public class Permissions {
    public static final int COMMANDS_MODERATOR = 1;
}
