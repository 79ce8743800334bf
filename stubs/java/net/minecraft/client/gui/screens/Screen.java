package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's Screen. Each time the client shows a screen, its widgets are built anew
 * by init; rebuildWidgets clears them and runs init again.
 */
public abstract class Screen implements ContainerEventHandler, Renderable {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        children.clear();
        renderables.clear();
        init();
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends GuiEventListener> T addWidget(T widget) {
        children.add(widget);
        return widget;
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return children;
    }

    /**
     * Draws only the renderables, with no background first, where Minecraft's render starts with
     * renderBackground.
     */
    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        for (Renderable renderable : renderables) {
            renderable.render(context, mouseX, mouseY, delta);
        }
    }

    /**
     * No tooltip is drawn after the frame; this only calls render.
     */
    public void renderWithTooltip(GuiGraphics context, int mouseX, int mouseY, float delta) {
        render(context, mouseX, mouseY, delta);
    }

    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
    }

    public void onClose() {
        minecraft.setScreen(null);
    }
}
