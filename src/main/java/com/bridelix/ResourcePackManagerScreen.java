/*
 * Lists every entry in the global resource-pack folder and gives each one a toggle that adds or
 * removes the current Minecraft version from that pack's stored version set. init lists and sorts
 * the folder into cachedPacks and places one toggle per pack plus a Done button. render walks the
 * same cachedPacks with the same row spacing to draw each trimmed pack name, coloured by its
 * compatibility check. A click writes through ResourcePackSelection, which saves to disk, and then
 * rebuildWidgets reruns init so every label shows the new state.
 */
package com.bridelix;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Screen for managing resource pack version assignments.
 * Shows all resource packs and allows toggling whether each one
 * is loaded for the current Minecraft version.
 */
public final class ResourcePackManagerScreen extends Screen {

    /**
     * Row width shared by init and render: toggles are right-aligned inside it, names start at its
     * left edge, and the Done button spans all of it.
     */
    private static final int BUTTON_WIDTH = 320;
    private static final int BUTTON_HEIGHT = 18;
    /**
     * Vertical step per pack row. init and render both advance by it, so each drawn name stays
     * beside its own toggle only while both loops use this value.
     */
    private static final int SPACING = 22;

    private final Screen parent;
    private final ConfigManager configManager;
    private final ResourcePackSelection selection;
    private final String mcVersion;
    private List<Path> cachedPacks = new ArrayList<>();

    public ResourcePackManagerScreen(Screen parent, ConfigManager configManager) {
        super(Component.translatable("text.bridelix.resource_pack_manager.title"));
        this.parent = parent;
        this.configManager = configManager;
        this.selection = new ResourcePackSelection(configManager.globalStorage());
        // Resolved once per screen instance; every row, toggle and the hint use this version
        // string.
        this.mcVersion = new ProfileManager(configManager.globalStorage()).minecraftVersion();
    }

    @Override
    protected void init() {
        int centerX = this.width / 2;
        int buttonX = centerX - BUTTON_WIDTH / 2;
        // Buttons start at 50 while render starts names at 55, so the text sits inside the
        // 18-pixel button row.
        int y = 50;

        // List available resource packs
        cachedPacks = listPacks();
        if (!cachedPacks.isEmpty()) {
            for (Path packPath : cachedPacks) {
                String packName = packPath.getFileName().toString();
                boolean compatible = ResourcePackCompat.check(packPath, mcVersion).status()
                        == ResourcePackCompat.Status.COMPATIBLE;
                // Read when the widgets are built; the label keeps this value until the next
                // rebuild.
                boolean shouldLoad = selection.shouldLoad(packName, mcVersion);

                MutableComponent label = Component.literal(packName);
                if (compatible) {
                    label.append(" ").append(Component.literal("✔").withStyle(ChatFormatting.GREEN));
                } else {
                    label.append(" ").append(Component.literal("✖").withStyle(ChatFormatting.RED));
                }

                // Toggle button: enabled for this version or not
                MutableComponent toggleLabel = Component.translatable(
                        "text.bridelix.resource_pack_manager.load_for", mcVersion)
                        .append(": ")
                        .append(shouldLoad
                                ? Component.translatable("options.on").withStyle(ChatFormatting.GREEN)
                                : Component.translatable("options.off").withStyle(ChatFormatting.RED));

                // The toggle's x is buttonX + 320 - 140 - 4, which leaves 176 pixels on the left
                // for the pack name that render trims to 170.
                int toggleWidth = 140;
                this.addRenderableWidget(Button.builder(toggleLabel, button -> {
                    // State is re-read at click time instead of reusing shouldLoad captured when
                    // the button was built.
                    boolean newValue = !selection.shouldLoad(packName, mcVersion);
                    Set<String> versions = selection.getVersions(packName);
                    // getVersions hands back the stored set itself, so a copy is edited and
                    // written back through setVersions, which also saves. A pack with no entry
                    // loads for every version, so its copy starts from all supported versions.
                    Set<String> vSet = versions != null ? new HashSet<>(versions)
                            : new HashSet<>(PackFormatRegistry.supportedVersions().keySet());
                    // Example with supported versions {A, B, C} and current version B: a pack with
                    // no entry loads, so newValue is false; the copy {A, B, C} loses B and {A, C}
                    // is stored. If removing the version empties the set, setVersions drops the
                    // entry and shouldLoad then reports load for every version.
                    if (newValue) {
                        vSet.add(mcVersion);
                    } else {
                        vSet.remove(mcVersion);
                    }
                    selection.setVersions(packName, vSet);
                    // Reruns init, which lists the folder again and relabels every toggle from the
                    // saved selection.
                    this.rebuildWidgets();
                }).bounds(buttonX + BUTTON_WIDTH - toggleWidth - 4, y, toggleWidth, BUTTON_HEIGHT).build());

                y += SPACING;
            }
        }

        // Extra gap before Done; with no packs the button ends up at y 60.
        y += 10;
        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), btn -> onClose())
                .bounds(buttonX, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
    }

    /**
     * Collects the immediate children of the resource-pack folder that are regular files or
     * directories. A missing folder gives an empty list, and an IOException is logged while the
     * list collected so far is still sorted and returned.
     */
    private List<Path> listPacks() {
        List<Path> result = new ArrayList<>();
        try {
            Path dir = configManager.globalStorage().resourcePacksDir();
            if (Files.isDirectory(dir)) {
                try (Stream<Path> stream = Files.list(dir)) {
                    stream.forEach(path -> {
                        if (Files.isRegularFile(path) || Files.isDirectory(path)) {
                            result.add(path);
                        }
                    });
                }
            }
        } catch (IOException e) {
            Logger.get().warn("Failed to list resource packs", e);
        }
        // Sorting by file name, ignoring case, keeps the order the same across rebuilds and
        // between the buttons and the drawn names.
        result.sort((a, b) -> a.getFileName().toString().compareToIgnoreCase(b.getFileName().toString()));
        return result;
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        this.renderBackground(context, mouseX, mouseY, delta);
        // Widgets are drawn here, so the title, names and hint drawn afterwards appear on top of
        // them.
        super.render(context, mouseX, mouseY, delta);

        // Title
        context.drawCenteredString(this.font, this.title, this.width / 2, 20, 0xFFFFFF);

        // Pack list
        int centerX = this.width / 2;
        int buttonX = centerX - BUTTON_WIDTH / 2;
        int y = 55;
        // Keeps names clear of the toggle, which begins 176 pixels right of buttonX.
        int maxNameWidth = 170;

        for (Path packPath : cachedPacks) {
            String packName = packPath.getFileName().toString();
            // Compatibility is checked again for every pack on every frame rather than taken from
            // init.
            boolean compatible = ResourcePackCompat.check(packPath, mcVersion).status()
                    == ResourcePackCompat.Status.COMPATIBLE;

            Component label = trimToWidth(packName, maxNameWidth);
            context.drawString(this.font, label, buttonX, y, compatible ? ChatFormatting.GREEN.getColor() : ChatFormatting.RED.getColor());
            y += SPACING;
        }

        if (cachedPacks.isEmpty()) {
            Component empty = Component.translatable("text.bridelix.resource_pack_manager.empty")
                    .withStyle(ChatFormatting.YELLOW);
            // Drawn at y 50, the place where the first row would otherwise start.
            context.drawCenteredString(this.font, empty, this.width / 2, 50, 0xFFFFFF);
        }

        // Hint
        Component hint = Component.translatable("text.bridelix.resource_pack_manager.hint", mcVersion)
                .withStyle(ChatFormatting.AQUA);
        // Anchored 28 pixels above the bottom edge, so it follows the window height and not the
        // number of rows.
        context.drawCenteredString(this.font, hint, this.width / 2, this.height - 28, 0xFFFFFF);
    }

    /**
     * Text that fits is returned unchanged. Otherwise one character at a time is removed from the
     * end until the text plus "..." fits. The loop stops at one character, so a very narrow width
     * can still return text wider than maxWidth.
     */
    private Component trimToWidth(String text, int maxWidth) {
        if (this.font.width(text) <= maxWidth) {
            return Component.literal(text);
        }
        String ellipsis = "...";
        String trimmed = text;
        while (trimmed.length() > 1 && this.font.width(trimmed + ellipsis) > maxWidth) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return Component.literal(trimmed + ellipsis);
    }

    @Override
    public void onClose() {
        // minecraft can be null before the screen has been initialised; in that case closing does
        // nothing.
        if (this.minecraft != null) {
            this.minecraft.setScreen(parent);
        }
    }
}
