/*
 * Registers two player-only commands through Fabric's command registration callback. /link takes
 * one word as a Discord ID and passes it, with the player and the mod's JDA instance, to
 * LinkManager.initiateLink. /unlink removes the caller's link by UUID and tells the player whether
 * one existed.
 */
package com.belnevel.command;

import com.belnevel.BelneVel;
import com.belnevel.linking.LinkManager;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class MinecraftCommands {

    public static void register(BelneVel mod) {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            
            // /link <discord_id>
            dispatcher.register(Commands.literal("link")
                    .then(Commands.argument("discord_id", StringArgumentType.word())
                            .executes(context -> {
                                // getPlayerOrException fails the command for console or other
                                // non-player sources, so both commands need a player.
                                ServerPlayer player = context.getSource().getPlayerOrException();
                                // StringArgumentType.word accepts one token without spaces; the ID
                                // is not checked for being numeric here.
                                String discordId = StringArgumentType.getString(context, "discord_id");
                                
                                // Sent before initiateLink runs, so the player sees it whatever
                                // that call does.
                                player.sendSystemMessage(Component.literal("[BelneVel] Generating 6-digit verification code for Discord ID " + discordId + "...")
                                        .withStyle(ChatFormatting.GRAY));

                                // Initiate linking request
                                LinkManager.initiateLink(player, discordId, mod.getJda());
                                // Returns 1 as the success count regardless of the link outcome.
                                return 1;
                            })
                    )
            );

            // /unlink
            dispatcher.register(Commands.literal("unlink")
                    .executes(context -> {
                        ServerPlayer player = context.getSource().getPlayerOrException();
                        // The boolean chooses the reply: true means a link existed and was
                        // removed.
                        boolean removed = LinkManager.unlinkAccount(player.getUUID());
                        if (removed) {
                            player.sendSystemMessage(Component.literal("[BelneVel] Your Discord account has been unlinked.")
                                    .withStyle(ChatFormatting.YELLOW));
                        } else {
                            player.sendSystemMessage(Component.literal("[BelneVel] Your account is not currently linked.")
                                    .withStyle(ChatFormatting.RED));
                        }
                        // Both branches return 1, so brigadier counts an already unlinked player
                        // as a success too.
                        return 1;
                    })
            );
        });
    }
}
