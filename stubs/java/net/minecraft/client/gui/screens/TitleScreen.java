/*
 * Shows the title and Options... only; the real title screen also has play and quit buttons.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's title screen: its Options... button. */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("menu.options"),
                button -> minecraft.setScreen(new OptionsScreen(this, minecraft.options)))
            .bounds(width / 2 - 100, height / 4 + 132, 98, 20).build());
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        super.render(context, mouseX, mouseY, delta);
        context.drawCenteredString(font, title, width / 2, 30, 0xFFFFFF);
    }
}
