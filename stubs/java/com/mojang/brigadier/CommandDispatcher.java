// Stand-in for Brigadier's CommandDispatcher: parses space-separated literals down the tree and runs the command.
package com.mojang.brigadier;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        // Unlike Brigadier, whose register merges the new literal's children into an existing one
        // of the same name, this stub replaces the earlier registration.
        roots.put(command.getLiteral(), command);
    }

    public boolean hasCommand(String name) {
        return roots.containsKey(name);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        LiteralArgumentBuilder<S> node = null;
        int pos = 0;
        for (String word : input.split(" ")) {
            LiteralArgumentBuilder<S> next = node == null ? roots.get(word) : node.getChild(word);
            if (next == null) {
                throw new CommandSyntaxException("Unknown or incomplete command at position " + pos + ": "
                        + input.substring(0, pos) + "<--[HERE]");
            }
            node = next;
            pos += word.length() + 1;
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command at position " + input.length() + ": "
                    + input + "<--[HERE]");
        }
        return node.getCommand().run(new CommandContext<>(source, input));
    }
}
