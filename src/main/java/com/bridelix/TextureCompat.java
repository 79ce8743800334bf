/*
 * Draws the whole texture, assumed to be size by size, as a square of side size at (x, y), taken
 * from its origin.
 */
package com.bridelix;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Compatibility helper for drawing textures.
 */
final class TextureCompat {

    private TextureCompat() {
    }

    static void draw(GuiGraphics context, ResourceLocation texture, int x, int y, int size) {
        context.blit(texture, x, y, 0.0F, 0.0F, size, size, size, size);
    }
}
