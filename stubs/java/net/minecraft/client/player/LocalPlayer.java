package net.minecraft.client.player;

import net.minecraft.network.chat.Component;

/** Stand-in for the player of a loaded world: a chat message is printed as a chat line. */
public class LocalPlayer {
    public void displayClientMessage(Component message, boolean actionBar) {
        System.out.println("[chat] " + message.getString());
    }
}
