package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for Minecraft's GuiGraphics: nothing is rendered; what is drawn is kept as lines of
 * text, so that the stand-in client can print a frame.
 */
public class GuiGraphics {
    private final int width;
    private final int height;
    private final List<String> drawn = new ArrayList<>();

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public List<String> drawn() {
        return drawn;
    }

    /**
     * Colour and style are ignored; only the plain string is recorded.
     */
    public int drawString(Font font, Component text, int x, int y, int color) {
        drawn.add("text \"" + text.getString() + "\" at " + x + "," + y);
        return x + font.width(text.getString());
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text.getString()) / 2, y, color);
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        drawn.add("fill " + minX + "," + minY + " to " + maxX + "," + maxY);
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        String file = "assets/" + texture.getNamespace() + "/" + texture.getPath();
        // A texture absent from the classpath is marked MISSING, where Minecraft draws its
        // missing-texture pattern.
        boolean present = GuiGraphics.class.getClassLoader().getResource(file) != null;
        drawn.add("texture " + texture + " at " + x + "," + y + " " + width + "x" + height
            + (present ? "" : " (MISSING)"));
    }
}
