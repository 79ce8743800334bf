package net.minecraft.client.gui.components.events;

/** Stand-in for Minecraft's GuiEventListener: what a screen hands a mouse click to. */
public interface GuiEventListener {
    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }
}
