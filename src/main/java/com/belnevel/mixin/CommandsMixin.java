package com.belnevel.mixin;

import com.belnevel.logging.DiscordLogAppender;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.permissions.Permissions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Injects at the start of command processing to log command execution from operators.
 */
@Mixin(Commands.class)
public class CommandsMixin {

    /**
     * Intercepts executed commands and records those run with moderator permissions.
     *
     * @param source Executor's execution context stack
     * @param command The typed Minecraft command
     * @param ci Callback info
     */
    @Inject(method = "performPrefixedCommand", at = @At("HEAD"))
    private void belnevel$onCommandExecuted(CommandSourceStack source, String command, CallbackInfo ci) {
        // Monitor sources with moderator command permission
        if (source.permissions().hasPermission(Permissions.COMMANDS_MODERATOR)) {
            // Prepend slash if missing for display clarity
            String normalizedCmd = command.startsWith("/") ? command : "/" + command;
            // Runs at the head of command processing, so commands are recorded before they
            // execute, even ones that then fail or are unknown.
            DiscordLogAppender.recordOpCommand(source.getTextName(), normalizedCmd);
        }
    }
}
