package net.minecraft.commands;

/** Stand-in for Minecraft's command source: the client player who typed the command. */
public class CommandSourceStack {
}
