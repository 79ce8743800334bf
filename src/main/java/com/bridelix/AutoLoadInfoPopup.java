/*
 * Explains auto-loading in four translated lines and offers two buttons: one turns auto-load on,
 * the other only dismisses. Both mark the notice as shown and save the settings before returning
 * to the parent screen. Only the enable path runs the onConfirm callback, and only when it is not
 * null.
 */
package com.bridelix;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Shows information about the auto-load feature and lets the user enable it or dismiss the notice.
 */
public final class AutoLoadInfoPopup extends Screen
{
    private static final int BUTTON_WIDTH = 300;
    private static final int BUTTON_HEIGHT = 20;
    private final Screen parent;
    private final ModSettings settings;
    /**
     * May be null, in which case enabling changes only the settings.
     */
    private final Runnable onConfirm;

    public AutoLoadInfoPopup(Screen parent, ModSettings settings, Runnable onConfirm)
    {
        super(Component.translatable("text.bridelix.autoload_info.title"));
        this.parent = parent;
        this.settings = settings;
        this.onConfirm = onConfirm;
    }

    @Override
    protected void init()
    {
        int centerX = this.width / 2;
        int buttonX = centerX - BUTTON_WIDTH / 2;
        // The buttons start 40 px below the vertical centre, under the text block that render
        // draws from 60 px above it.
        int y = this.height / 2 + 40;

        this.addRenderableWidget(Button.builder(
            Component.translatable("text.bridelix.autoload_info.enable"),
            btn -> {
                // The settings are saved before onConfirm runs, so the callback sees auto-load
                // already enabled.
                this.settings.setAutoLoad(true);
                this.settings.setAutoLoadInfoShown(true);
                this.settings.save();
                if (this.onConfirm != null) {
                    this.onConfirm.run();
                }
                this.onClose();
            }).bounds(buttonX, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());

        y += BUTTON_HEIGHT + 4;
        this.addRenderableWidget(Button.builder(
            Component.translatable("text.bridelix.autoload_info.dismiss"),
            btn -> {
                this.settings.setAutoLoadInfoShown(true);
                this.settings.save();
                this.onClose();
            }).bounds(buttonX, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta)
    {
        this.renderBackground(context, mouseX, mouseY, delta);
        super.render(context, mouseX, mouseY, delta);

        int centerX = this.width / 2;
        // The title is at centre - 60, then four 12 px lines at -44, -32, -20 and -8, ending clear
        // of the buttons at +40.
        int y = this.height / 2 - 60;

        context.drawCenteredString(this.font, this.title, centerX, y, 0xFFFFFF);
        y += 16;

        String[] lines = {
            Component.translatable("text.bridelix.autoload_info.line1").getString(),
            Component.translatable("text.bridelix.autoload_info.line2").getString(),
            Component.translatable("text.bridelix.autoload_info.line3").getString(),
            Component.translatable("text.bridelix.autoload_info.line4").getString()
        };

        for (String line : lines)
        {
            context.drawCenteredString(this.font, Component.literal(line).withStyle(ChatFormatting.GRAY), centerX, y, 0xFFFFFF);
            y += 12;
        }
    }

    @Override
    public void onClose()
    {
        if (this.minecraft != null)
        {
            this.minecraft.setScreen(this.parent);
        }
    }
}
