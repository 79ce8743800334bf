/*
 * Lays the selected tab's entries out in one column from y 48 with no scrolling, so a long
 * category runs past the bottom of the screen, unlike Cloth Config's scrolling list.
 */
package me.shedaniel.clothconfig2.gui;

import java.util.List;

import me.shedaniel.clothconfig2.api.ConfigCategory;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.screens.Screen;

/**
 * Replacement for Cloth Config's screen: a tab per category, the entries of the selected tab with
 * their descriptions and tooltips, then Cancel and Save. Save runs every entry's save consumer,
 * then the saving runnable, and returns to the parent screen; Cancel returns without saving.
 */
public class ClothConfigScreen extends Screen {
    private final Screen parent;
    private final List<ConfigCategory> categories;
    private final boolean showTabs;
    private final Runnable savingRunnable;
    private int selected;

    public ClothConfigScreen(Screen parent, Component title, List<ConfigCategory> categories, boolean showTabs,
                             Runnable savingRunnable) {
        super(title);
        this.parent = parent;
        this.categories = categories;
        this.showTabs = showTabs;
        this.savingRunnable = savingRunnable;
    }

    @Override
    protected void init() {
        int x = 4;
        for (int index = 0; showTabs && index < categories.size(); index++) {
            int tab = index;
            Component name = categories.get(index).getName();
            Button button = addRenderableWidget(Button.builder(name, pressed -> {
                selected = tab;
                rebuildWidgets();
            }).bounds(x, 22, font.width(name.getString()) + 10, 20).build());
            button.active = index != selected;
            x += button.getWidth() + 2;
        }
        int y = 48;
        for (ConfigListEntry<?> entry : categories.get(selected).getEntries()) {
            if (entry.hasValue()) {
                entry.widgets(width / 2 - 150, y, this::rebuildWidgets).forEach(this::addRenderableWidget);
            }
            y += entry.height();
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> minecraft.setScreen(parent))
            .bounds(width / 2 - 155, height - 26, 150, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Save & Quit"), button -> {
            categories.forEach(category -> category.getEntries().forEach(ConfigListEntry::save));
            savingRunnable.run();
            minecraft.setScreen(parent);
        }).bounds(width / 2 + 5, height - 26, 150, 20).build());
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        super.render(context, mouseX, mouseY, delta);
        context.drawCenteredString(font, title, width / 2, 8, 0xFFFFFF);
        int y = 48;
        for (ConfigListEntry<?> entry : categories.get(selected).getEntries()) {
            if (!entry.hasValue()) {
                context.drawString(font, entry.getName(), width / 2 - 150, y + 6, 0xFFFFFF);
            }
            // Every tooltip is drawn as grey text below its entry at all times, where Cloth Config
            // shows it only while the entry is hovered.
            for (Component line : entry.getTooltip()) {
                context.drawString(font, Component.literal("  tooltip: " + line.getString()).withStyle(ChatFormatting.GRAY),
                    width / 2 - 150, y + 22, 0xAAAAAA);
            }
            y += entry.height();
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
