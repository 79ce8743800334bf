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

/**
 * Replacement for Brigadier's CommandDispatcher: walks the registered trees word by word, literals
 * before arguments, and runs the command of the node the input ends on.
 */
public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> level = roots;
        Command<S> command = null;
        while (reader.canRead()) {
            ArgumentBuilder<S, ?> node = next(level, reader, arguments);
            if (node == null) {
                throw new CommandSyntaxException("Unknown or incomplete command at position "
                    + reader.getCursor() + ": " + input + "<--[HERE]");
            }
            command = node.getCommand();
            level = node.getArguments();
            if (reader.canRead()) {
                reader.setCursor(reader.getCursor() + 1);
            }
        }
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return command.run(new CommandContext<>(arguments));
    }

    private ArgumentBuilder<S, ?> next(List<ArgumentBuilder<S, ?>> level, StringReader reader, Map<String, Object> arguments)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        for (ArgumentBuilder<S, ?> node : level) {
            if (node instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)) {
                return node;
            }
        }
        for (ArgumentBuilder<S, ?> node : level) {
            if (node instanceof RequiredArgumentBuilder<?, ?> argument) {
                reader.setCursor(start);
                arguments.put(argument.getName(), argument.getType().parse(reader));
                return node;
            }
        }
        reader.setCursor(start);
        return null;
    }
}
