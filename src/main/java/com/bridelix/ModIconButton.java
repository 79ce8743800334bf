/*
 * A button that draws its normal background and label first and then an optional icon at its left
 * edge, placed and vertically centred by ModIconRenderer.drawInButton. textStartX and
 * availableTextWidth describe the strip to the right of the icon where text can go.
 */
package com.bridelix;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ModIconButton extends Button {
    private static final int ICON_SIZE = 14;
    private static final int ICON_PADDING = 6;
    /**
     * 6 + 14 + 6 = 26, so text begins 26 px from the left edge, 6 px past the icon's right side.
     */
    private static final int TEXT_PADDING = ICON_PADDING + ICON_SIZE + 6;
    private final ModIconRenderer.Icon icon;

    public ModIconButton(int x, int y, int width, int height, ModIconRenderer.Icon icon, Component text, OnPress onPress) {
        super(x, y, width, height, text, onPress, DEFAULT_NARRATION);
        this.icon = icon;
    }

    @Override
    protected void renderWidget(final GuiGraphics context, final int mouseX, final int mouseY, final float delta) {
        // The icon is drawn after the base widget so it sits on top of the button background.
        super.renderWidget(context, mouseX, mouseY, delta);
        if (this.icon != null) {
            ModIconRenderer.drawInButton(context, this.icon, this.getX(), this.getY(), this.getHeight(), ICON_SIZE,
                    ICON_PADDING);
        }
    }

    public int textStartX() {
        return this.getX() + TEXT_PADDING;
    }

    /**
     * With width 200 this gives 200 - 26 - 6 = 168 px, keeping a right margin equal to
     * ICON_PADDING.
     */
    public int availableTextWidth() {
        return this.getWidth() - TEXT_PADDING - ICON_PADDING;
    }

    public static Component trimText(Component text, int maxWidth) {
        // Returns the text unchanged; maxWidth is not applied.
        return text;
    }
}
