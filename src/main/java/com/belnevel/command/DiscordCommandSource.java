/*
 * Captures command feedback as plain text so it can be sent back to Discord: each
 * sendSystemMessage appends to a buffer, and getOutput reads it once the command finishes.
 */
package com.belnevel.command;

import net.minecraft.commands.CommandSource;
import net.minecraft.network.chat.Component;

public class DiscordCommandSource implements CommandSource {
    private final StringBuilder buffer = new StringBuilder();

    @Override
    public void sendSystemMessage(Component component) {
        // A newline goes between messages but not before the first, so messages A and B give A,
        // newline, B.
        if (buffer.length() > 0) {
            buffer.append("\n");
        }
        buffer.append(component.getString());
    }

    /**
     * Accepting success, failure and admin broadcasts lets every kind of feedback reach the
     * buffer.
     */
    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return true;
    }

    /**
     * Retrieves the captured command output, clipping it at 1850 characters.
     */
    public String getOutput() {
        String result = buffer.toString().trim();
        if (result.isEmpty()) {
            return "Command executed successfully (no output returned).";
        }
        
        // Clip long output
        if (result.length() > 1850) {
            // 1850 characters plus the suffix keeps the reply under Discord's 2000-character
            // message limit.
            return result.substring(0, 1850) + "\n... (truncated)";
        }
        return result;
    }
}
