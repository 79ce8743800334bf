package com.mojang.brigadier.exceptions;

/** Replacement for Brigadier's syntax error: bad or unknown command input. */
public class CommandSyntaxException extends Exception {
    private static final long serialVersionUID = 1L;

    public CommandSyntaxException(String message) {
        super(message);
    }
}
