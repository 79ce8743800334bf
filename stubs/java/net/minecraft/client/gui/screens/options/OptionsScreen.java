package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's Options screen, laid out like the top of the real one: a two-column
 * grid whose top row holds FOV and Online..., and Done at the bottom.
 */
public class OptionsScreen extends Screen {
    private final Screen lastScreen;
    private final Options options;

    public OptionsScreen(Screen lastScreen, Options options) {
        super(Component.translatable("options.title"));
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    protected void init() {
        int top = height / 6 - 12;
        // Unlike the game's FOV slider, this button does nothing and always reads 70 whatever the
        // options hold, and Online... opens nothing.
        addRenderableWidget(Button.builder(Component.translatable("options.fov").append(": 70"), button -> {})
            .bounds(width / 2 - 155, top, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("options.online"), button -> {})
            .bounds(width / 2 + 5, top, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
            .bounds(width / 2 - 100, height - 27, 200, 20).build());
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        super.render(context, mouseX, mouseY, delta);
        context.drawCenteredString(font, title, width / 2, 15, 0xFFFFFF);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}
