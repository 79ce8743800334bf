package net.minecraft.client.gui.components.events;

import java.util.List;

/** Stand-in for Minecraft's ContainerEventHandler: a listener that holds others. */
public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> children();
}
