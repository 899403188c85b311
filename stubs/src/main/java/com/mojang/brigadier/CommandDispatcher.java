// Stand-in for Brigadier (not served here): parses a line word by word down the registered tree and runs
// the command at its end. The builders serve as the tree's nodes.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        // A command registered again replaces the earlier one.
        roots.removeIf(r -> ((LiteralArgumentBuilder<?>) r).getLiteral().equals(command.getLiteral()));
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        String rest = input.trim();
        while (!rest.isEmpty()) {
            int end = rest.indexOf(' ');
            String word = end < 0 ? rest : rest.substring(0, end);
            node = null;
            for (ArgumentBuilder<S, ?> child : children) {
                if (child instanceof RequiredArgumentBuilder<?> argument) {
                    if (argument.getType().isGreedy()) {
                        word = rest;
                        end = -1;
                    }
                    arguments.put(argument.getName(), word);
                } else if (!((LiteralArgumentBuilder<?>) child).getLiteral().equals(word)) {
                    continue;
                }
                node = child;
                break;
            }
            if (node == null) {
                throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            }
            rest = end < 0 ? "" : rest.substring(end + 1).trim();
            children = node.getArguments();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
