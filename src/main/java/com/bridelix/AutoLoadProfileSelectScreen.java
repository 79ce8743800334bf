/*
 * Lets the user pick which profile is loaded on a new instance, or the default choice, which is
 * stored as an empty name. init rebuilds the sorted profile list from the profiles folder each
 * time it runs and adds one button per profile between the default and Cancel buttons. Each choice
 * is written to settings, saved, and closes back to the parent. Labels mark favorites, the default
 * profile and the current selection.
 */
package com.bridelix;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class AutoLoadProfileSelectScreen extends Screen
{
    private static final int BUTTON_WIDTH = 280;
    private static final int BUTTON_HEIGHT = 18;
    private static final int SPACING = 22;

    private final Screen parent;
    private final ModSettings settings;
    private final ProfileManager profileManager;
    /**
     * Refreshed by every init call; it holds only the profiles found on disk at that moment.
     */
    private List<String> cachedProfiles = new ArrayList<>();

    public AutoLoadProfileSelectScreen(Screen parent, ModSettings settings, ProfileManager profileManager)
    {
        super(Component.translatable("text.bridelix.auto_load_profile.title"));
        this.parent = parent;
        this.settings = settings;
        this.profileManager = profileManager;
    }

    @Override
    protected void init()
    {
        int centerX = this.width / 2;
        int buttonX = centerX - BUTTON_WIDTH / 2;
        int y = 50;

        this.cachedProfiles = listProfilesSorted();

        this.addRenderableWidget(Button.builder(buildDefaultLabel(), btn ->
        {
            // An empty name means no explicit choice, which AutoLoadPolicy treats as falling back
            // to the default profile.
            this.settings.setAutoLoadProfileName("");
            this.settings.save();
            this.onClose();
        }).bounds(buttonX, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        y += SPACING;

        // One 22 px row per profile, so with five profiles Cancel ends up at 50 + 6 * 22 + 6 =
        // 188.
        for (String name : this.cachedProfiles)
        {
            this.addRenderableWidget(Button.builder(profileLabel(name), btn ->
            {
                this.settings.setAutoLoadProfileName(name);
                this.settings.save();
                this.onClose();
            }).bounds(buttonX, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
            y += SPACING;
        }

        y += 6;
        this.addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), btn -> this.onClose())
            .bounds(buttonX, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
    }

    private MutableComponent buildDefaultLabel()
    {
        MutableComponent label = Component.translatable("text.bridelix.auto_load_profile.default");
        String current = this.settings.getAutoLoadProfileName();
        // Null and blank both count as the default being selected, matching how AutoLoadPolicy
        // reads the setting.
        if (current == null || current.isBlank())
        {
            label.append(" ").append(Component.literal("\u2714").withStyle(ChatFormatting.GREEN));
        }
        return label;
    }

    private MutableComponent profileLabel(String name)
    {
        MutableComponent label = Component.literal(name);
        if (this.profileManager.isFavorite(name))
        {
            // The star goes in front by becoming the outer component, with the name as its child;
            // the markers added below are appended after the name.
            label = Component.literal("\u2605 ").withStyle(ChatFormatting.GOLD).append(label);
        }
        if (name.equals(this.profileManager.getDefaultProfile()))
        {
            label.append(" ").append(Component.translatable("text.bridelix.advanced.default_marker").withStyle(ChatFormatting.AQUA));
        }
        if (name.equals(this.settings.getAutoLoadProfileName()))
        {
            label.append(" ").append(Component.literal("\u2714").withStyle(ChatFormatting.GREEN));
        }
        return label;
    }

    private List<String> listProfilesSorted()
    {
        List<String> result = new ArrayList<>();
        try
        {
            Path dir = this.profileManager.profilesDir();
            if (Files.isDirectory(dir))
            {
                try (Stream<Path> stream = Files.list(dir))
                {
                    stream.forEach(p ->
                    {
                        // A profile is a sub-folder holding an options.txt; folders whose names
                        // ProfileManager.isVersionNumber accepts are left out.
                        if (Files.isDirectory(p) && !ProfileManager.isVersionNumber(p.getFileName().toString())
                            && Files.isRegularFile(p.resolve("options.txt")))
                        {
                            result.add(p.getFileName().toString());
                        }
                    });
                }
            }
        }
        catch (IOException e)
        {
            // When the folder cannot be listed, the list stays empty, so only the default and
            // Cancel buttons are shown.
            Logger.get().warn("Failed to list profiles", e);
        }

        // Favorites first, then alphabetical ignoring case
        result.sort(Comparator.comparing((String s) -> !this.profileManager.isFavorite(s))
            .thenComparing(String::compareToIgnoreCase));

        return result;
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta)
    {
        this.renderBackground(context, mouseX, mouseY, delta);
        super.render(context, mouseX, mouseY, delta);
        context.drawCenteredString(this.font, this.title, this.width / 2, 30, 0xFFFFFF);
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
