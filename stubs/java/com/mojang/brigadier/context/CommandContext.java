package com.mojang.brigadier.context;

import java.util.Map;

/** Replacement for Brigadier's CommandContext: the parsed arguments of the command. */
public class CommandContext<S> {
    private final Map<String, Object> arguments;

    public CommandContext(Map<String, Object> arguments) {
        this.arguments = arguments;
    }

    public <V> V getArgument(String name, Class<V> type) {
        if (!arguments.containsKey(name)) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        // A wrong type throws ClassCastException, where Brigadier throws IllegalArgumentException.
        return type.cast(arguments.get(name));
    }
}
