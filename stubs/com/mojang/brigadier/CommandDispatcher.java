// Stand-in for Mojang's Brigadier CommandDispatcher (no registry serves Brigadier): registers command trees and
// runs a command line against them (literals first, then arguments; requirements checked on the way down).
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> args = new HashMap<>();
        CommandSyntaxException[] error = {null};
        Command<S> command = match(root, reader, source, args, error);
        if (command == null) {
            throw error[0] != null ? error[0] : new CommandSyntaxException("Unknown or incomplete command, see below for error");
        }
        return command.run(new CommandContext<>(source, input, args));
    }

    private Command<S> match(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args,
                             CommandSyntaxException[] error) {
        if (!reader.canRead()) return node.getCommand();
        if (node != root) {
            if (reader.peek() != ' ') return null;
            reader.skip();
        }
        int start = reader.getCursor();
        // When a literal matches but nothing below it completes, this stub backtracks and tries
        // the argument children too; Brigadier stops at the matching literal and never tries
        // arguments for that word.
        for (boolean literals : new boolean[] {true, false}) {
            for (CommandNode<S> child : node.getChildren()) {
                if ((child.getType() == null) != literals || !child.canUse(source)) continue;
                reader.setCursor(start);
                Object value;
                try {
                    if (literals) {
                        if (!reader.readUnquotedString().equals(child.getName())) continue;
                        value = null;
                    } else {
                        value = child.getType().parse(reader);
                    }
                } catch (CommandSyntaxException e) {
                    error[0] = e;
                    continue;
                }
                if (value != null) args.put(child.getName(), value);
                Command<S> found = match(child, reader, source, args, error);
                if (found != null) return found;
                if (value != null) args.remove(child.getName());
            }
        }
        reader.setCursor(start);
        return null;
    }
}
