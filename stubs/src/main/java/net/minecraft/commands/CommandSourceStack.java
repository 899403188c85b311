// Stand-in for Minecraft's command source stack (Minecraft is not served here): who runs a command, with
// which permissions, and where its output goes.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

public class CommandSourceStack {
    private final CommandSource source;
    private final String textName;
    private final PermissionSet permissions;
    private final ServerPlayer player;

    public CommandSourceStack(CommandSource source, String textName, PermissionSet permissions, ServerPlayer player) {
        this.source = source;
        this.textName = textName;
        this.permissions = permissions;
        this.player = player;
    }

    public CommandSourceStack withSource(CommandSource source) {
        return new CommandSourceStack(source, textName, permissions, player);
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public String getTextName() {
        return textName;
    }

    /**
     * Only the source is told; Minecraft's sendSuccess takes a Component supplier plus a flag that
     * also informs admins, which this stub lacks.
     */
    public void sendSuccess(Component message) {
        if (source.acceptsSuccess()) {
            source.sendSystemMessage(message);
        }
    }

    public void sendFailure(Component message) {
        if (source.acceptsFailure()) {
            source.sendSystemMessage(message.withStyle(ChatFormatting.RED));
        }
    }
}
