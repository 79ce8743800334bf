package com.mojang.blaze3d.platform;

/** Stand-in for Minecraft's InputConstants: the kinds of input a key mapping listens to. */
public final class InputConstants {
    private InputConstants() {
    }

    public enum Type {
        KEYSYM
    }
}
