package net.minecraft.client.gui.layouts;

/** Stand-in for Minecraft's LayoutElement: what a layout places; widgets are such elements. */
public interface LayoutElement {
}
