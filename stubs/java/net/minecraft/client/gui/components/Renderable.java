package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

/** Stand-in for Minecraft's Renderable. */
public interface Renderable {
    void render(GuiGraphics context, int mouseX, int mouseY, float delta);
}
