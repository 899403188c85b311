// Stand-in for Minecraft's permission set (Minecraft is not served here): ops have level 4, players 0.
package net.minecraft.server.permissions;

public record PermissionSet(int level) {
    public boolean hasPermission(int required) {
        return level >= required;
    }
}
