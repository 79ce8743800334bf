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
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Interactive profile manager GUI.
 *
 * Renders each profile with a name button and four action buttons:
 *   [Name]  [Load]  [Default]  [Favorite]  [Delete]
 *
 * Delete requires a click-twice-to-confirm pattern:
 *   1st click → label turns yellow and a confirmation message is shown.
 *   2nd click within CONFIRM_TIMEOUT_MS → deletes the profile.
 *
 * Each row shows the profile's icon to the left of its entry.
 * A 1-pixel border highlights the active (default) profile row.
 */
public final class ManageProfilesScreen extends Screen {

    /* ------------------------------------------------------------------ */
    /* Layout                                 */
    /* ------------------------------------------------------------------ */

    private static final int BUTTON_HEIGHT = 20;
    /**
     * Row pitch: a 20 px button plus a 4 px gap. init() and render() both step by this, so icons,
     * borders and buttons stay aligned.
     */
    private static final int SPACING = 24;
    private static final int ICON_SIZE = 16;                   // PNG icon rendered in-game
    private static final long CONFIRM_TIMEOUT_MS = 3_000L;     // 3-second click window

    /* ------------------------------------------------------------------ */
    /* Dependencies                               */
    /* ------------------------------------------------------------------ */

    private final Screen parent;
    private final ConfigManager configManager;
    private final ModSettings settings;
    private final ProfileManager profileManager;

    /* ------------------------------------------------------------------ */
    /* State                                 */
    /* ------------------------------------------------------------------ */

    // The profile currently armed for deletion (first click received).
    private String pendingDeleteProfile = null;
    // Timestamp (ms) when the pending deletion window expires.
    private long deleteDeadline = 0L;

    // Current profile list (refreshed on every rebuild).
    private List<String> cachedProfiles = new ArrayList<>();
    // Current sort mode.  Stored here but applied in listProfilesSorted().
    private SortMode sortMode = SortMode.ALPHABETICAL;

    /* ------------------------------------------------------------------ */
    /* Constructor                                */
    /* ------------------------------------------------------------------ */

    public ManageProfilesScreen(Screen parent,
            ConfigManager configManager,
            ModSettings settings,
            ProfileManager profileManager) {
        super(Component.translatable("text.bridelix.manage.title"));
        this.parent = parent;
        this.configManager = configManager;
        this.settings = settings;
        this.profileManager = profileManager;
    }

    /* ================================================================== */
    /* Initialisation                             */
    /* ================================================================== */

    @Override
    protected void init() {
        // render() draws icons and the default-row border from this same list by index. Refreshing
        // it here on every rebuild keeps those drawings matched to the button rows.
        cachedProfiles = listProfilesSorted();
        String defaultProfile = profileManager.getDefaultProfile();

        // Row layout from leftX: 16 px icon, 8 gap, 180 px name, 8 gap, then four 36 px actions 2
        // px apart. The last action ends at leftX + 362. render() repeats 360 and must change with
        // this.
        int totalWidth = 360;
        int centerX = this.width / 2;
        int leftX = centerX - totalWidth / 2;
        // Top of the first row. render() uses 54 for the border and 56 for the icons, so all three
        // must move together.
        int y = 54;

        /* ---- Sort-cycle button ---- */
        addRenderableWidget(Button.builder(
                Component.translatable(this.sortMode.translationKey()),
                button -> {
                    this.sortMode = this.sortMode.next();
                    // rebuildWidgets() clears the widgets and runs init() again, which re-reads
                    // and re-sorts the profile list.
                    this.rebuildWidgets();                 // refresh profile list in new order
                })
                .bounds(centerX - 90, 28, 180, BUTTON_HEIGHT)
                .build());

        /* ---- Profile rows ---- */
        if (!cachedProfiles.isEmpty()) {
            for (String name : cachedProfiles) {
                boolean isDefault = name.equals(defaultProfile);
                boolean isFav = this.profileManager.isFavorite(name);

                int nameWidth = 180;
                int nameX = leftX + ICON_SIZE + 8; // after the icon column (16 px icon + 8 px gap)
                int actionX = nameX + nameWidth + 8;
                int actionWidth = 36;

                /* Name button – clicking it loads the profile directly. */
                MutableComponent nameLabel = Component.literal(trimToWidth(name, nameWidth - ICON_SIZE));
                addRenderableWidget(Button.builder(
                        nameLabel,
                        button -> executeLoad(name))
                        .bounds(nameX, y, nameWidth, BUTTON_HEIGHT)
                        .build());

                /* "Load" button – explicit load action. */
                addRenderableWidget(Button.builder(
                        Component.translatable("text.bridelix.manage.action.load")
                                .withStyle(ChatFormatting.GREEN),
                        button -> executeLoad(name))
                        .bounds(actionX, y, actionWidth, BUTTON_HEIGHT)
                        .build());

                /* "Default" toggle button. */
                addRenderableWidget(Button.builder(
                        Component.literal(isDefault ? "✔" : "○")
                                .withStyle(isDefault ? ChatFormatting.AQUA : ChatFormatting.WHITE),
                        button -> {
                            this.profileManager.setDefaultProfile(name);
                            // The ✔/○ labels are fixed when init() runs, so a rebuild is needed to
                            // show the new default.
                            this.rebuildWidgets();    // refresh to show new default
                        })
                        .bounds(actionX + actionWidth + 2, y, actionWidth, BUTTON_HEIGHT)
                        .build());

                /* "Favorite" star toggle button. */
                addRenderableWidget(Button.builder(
                        Component.literal(isFav ? "★" : "☆")
                                .withStyle(isFav ? ChatFormatting.GOLD : ChatFormatting.GRAY),
                        button -> {
                            this.profileManager.toggleFavorite(name);
                            this.rebuildWidgets();
                        })
                        .bounds(actionX + (actionWidth + 2) * 2, y, actionWidth, BUTTON_HEIGHT)
                        .build());

                /* "Delete" button – turns yellow when awaiting confirmation. */
                MutableComponent deleteLabel = Component.literal("✖")
                        .withStyle(name.equals(pendingDeleteProfile)
                                && System.currentTimeMillis() < deleteDeadline
                                        ? ChatFormatting.YELLOW
                                        : ChatFormatting.RED);
                addRenderableWidget(Button.builder(
                        deleteLabel,
                        button -> handleDeleteClick(name))
                        .bounds(actionX + (actionWidth + 2) * 3, y, actionWidth, BUTTON_HEIGHT)
                        .build());

                y += SPACING;
            }
        }

        /* Done button. */
        y += 10;
        int doneWidth = 200;

        addRenderableWidget(Button.builder(
                Component.translatable("gui.done"),
                btn -> onClose())
                .bounds(centerX - doneWidth / 2, y, doneWidth, BUTTON_HEIGHT)
                .build());
    }

    /* ================================================================== */
    /* Click handlers                               */
    /* ================================================================== */

    /**
     * Click-twice-to-confirm deletion logic.
     *
     * First call  → arm the button (show the confirmation message).
     * Second call → if still within the deadline, actually delete the profile.
     * After deadline → reset; treat the click as a fresh first click.
     */
    private void handleDeleteClick(String name) {
        // Arming is per name. Clicking a different profile's delete button re-arms that profile
        // instead of deleting anything.
        long now = System.currentTimeMillis();
        if (pendingDeleteProfile != null
                && pendingDeleteProfile.equals(name)
                && now < deleteDeadline) {

            // Second click within the confirmation window – perform deletion.
            pendingDeleteProfile = null;
            // Cleared before submitting, so a further click starts a new confirmation rather than
            // repeating the delete.
            deleteDeadline = 0L;
            // Both callbacks call rebuildWidgets(). That creates fresh, active buttons, which
            // undoes setButtonsActive(false) whether the delete succeeds or fails.
            boolean submitted = OperationExecutor.submit(
                    this.minecraft,
                    () -> profileManager.deleteProfile(name),
                    () -> {
                        Feedback.success("text.bridelix.manage.status.deleted", name);
                        rebuildWidgets(); // refresh list after deletion
                    },
                    error -> {
                        Feedback.error(error.getMessage());
                        rebuildWidgets();
                    });
            if (submitted) {
                setButtonsActive(false);
            } else {
                // The armed state was already cleared above, so after a busy refusal the user has
                // to click twice again.
                Feedback.warning("text.bridelix.operation.busy");
            }
        } else {
            // First click (or previous window expired) – arm the button.
            pendingDeleteProfile = name;
            deleteDeadline = now + CONFIRM_TIMEOUT_MS;
            FeedbackOverlay.show(
                    Component.translatable("text.bridelix.confirm.press_again").withStyle(ChatFormatting.YELLOW),
                    ChatFormatting.YELLOW.getColor() | 0xFF000000);
            // Rebuild so the delete label repaints yellow.
            rebuildWidgets();
        }
    }

    /**
     * Loads a profile into the settings and applies it to the live game session.
     */
    private void executeLoad(String name) {
        // Settings are applied to the live game only in the success callback, so a failed load
        // leaves the running session unchanged.
        boolean submitted = OperationExecutor.submit(
                this.minecraft,
                () -> this.configManager.loadProfile(name, this.settings),
                () -> {
                    LiveSettingsApplier.apply(this.settings);
                    Feedback.success("text.bridelix.chat.profile_load_success", name);
                    rebuildWidgets();
                },
                error -> {
                    Logger.get().error("Profile load failed", error);
                    Feedback.error(error.getMessage());
                    rebuildWidgets();
                });
        if (submitted) {
            setButtonsActive(false);
        } else {
            Feedback.warning("text.bridelix.operation.busy");
        }
    }

    /**
     * Affects only Button children. Every button created by init(), including Done and the sort
     * button, is disabled until the next rebuild.
     */
    private void setButtonsActive(boolean active) {
        for (GuiEventListener element : children()) {
            if (element instanceof Button button) {
                button.active = active;
            }
        }
    }

    /* ================================================================== */
    /* Profile listing and sorting                          */
    /* ================================================================== */

    /**
     * Returns profile names matching the current {@link #sortMode}.
     * Called on every rebuild so the order is always fresh.
     */
    private List<String> listProfilesSorted() {
        // A profile is a subdirectory that holds an options.txt file and whose name
        // ProfileManager.isVersionNumber rejects. A missing directory gives an empty list.
        List<String> result = new ArrayList<>();
        try {
            Path dir = this.profileManager.profilesDir();
            if (Files.isDirectory(dir)) {
                try (Stream<Path> stream = Files.list(dir)) {
                    stream.forEach(p -> {
                        if (Files.isDirectory(p) && !ProfileManager.isVersionNumber(p.getFileName().toString())
                                && Files.isRegularFile(p.resolve("options.txt"))) {
                            result.add(p.getFileName().toString());
                        }
                    });
                }
            }
        } catch (IOException e) {
            // After an IOException, whatever was collected is still sorted and returned. An empty
            // result makes render() show the no-profiles message.
            Logger.get().warn("Failed to list profiles", e);
        }

        // Always break alphabetical ties with case-insensitive comparison.
        Comparator<String> alphabetical = String::compareToIgnoreCase;

        // A switch expression over the enum must cover every constant, so adding a SortMode
        // without a case here will not compile.
        Comparator<String> comparator = switch (this.sortMode) {
            case ALPHABETICAL -> alphabetical;
            // Descending creation time; ties broken alphabetically.
            case CREATED -> Comparator.comparingLong((String name) -> profileTimestamp(name, true)).reversed()
                    .thenComparing(alphabetical);
            // Descending update time; ties broken alphabetically.
            case UPDATED -> Comparator.comparingLong((String name) -> profileTimestamp(name, false)).reversed()
                    .thenComparing(alphabetical);
            // Favorites first (false < true when inverted), then alphabetical.
            case FAVORITES -> Comparator.comparing((String name) -> !this.profileManager.isFavorite(name))
                    .thenComparing(alphabetical);
        };
        result.sort(comparator);
        return result;
    }

    private long profileTimestamp(String name, boolean creationTime) {
        return creationTime
                ? this.profileManager.profileCreatedAt(name)
                : this.profileManager.profileUpdatedAt(name);
    }

    /* ================================================================== */
    /* Helpers                                 */
    /* ================================================================== */

    /**
     * Trims {@code text} to fit within {@code maxWidth} pixels and appends
     * "..." if necessary. Prevents long profile names overflowing into
     * the action buttons.
     */
    private String trimToWidth(String text, int maxWidth) {
        // Drops one character at a time until the text plus "..." fits. It stops at one character,
        // so a very narrow width can still overflow. The shortest result is the first character
        // plus "...".
        if (this.font.width(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "...";
        String trimmed = text;
        while (trimmed.length() > 1 && this.font.width(trimmed + ellipsis) > maxWidth) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed + ellipsis;
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Background and widgets are drawn first, so the title, icons and border appear on top of
        // them.
        this.renderBackground(context, mouseX, mouseY, delta);
        super.render(context, mouseX, mouseY, delta);

        context.drawCenteredString(this.font, this.title, this.width / 2, 12, 0xFFFFFF);

        // ---- Profile icons and active-profile highlight ----
        int totalWidth = 360;
        int centerX = this.width / 2;
        int leftX = centerX - totalWidth / 2;
        // Two px below the row top centres the 16 px icon against the 20 px button: (20 - 16) / 2
        // = 2.
        int y = 56;

        for (String name : cachedProfiles) {
            ProfileIcon icon = this.profileManager.getIcon(name);
            TextureCompat.draw(context, icon.textureId(), leftX, y, ICON_SIZE);
            y += SPACING;
        }

        // Draw a 1-pixel border around the active (default) profile row.
        String activeProfile = this.profileManager.getDefaultProfile();
        if (activeProfile != null) {
            int activeIndex = cachedProfiles.indexOf(activeProfile);
            if (activeIndex >= 0) {
                // Same arithmetic as init(). For example, index 2 gives 54 + 48 = 102.
                int rowY = 54 + activeIndex * SPACING;
                // Spans leftX - 4 to leftX + 364 and rowY - 2 to rowY + 22, enclosing the whole
                // 362 px row.
                drawBorder(context, leftX - 4, rowY - 2, totalWidth + 8, SPACING, 0xFF39FFFF); // cyan highlight
            }
        }

        // ---- Empty-list message ----
        if (cachedProfiles.isEmpty()) {
            Component empty = Component.translatable("text.bridelix.advanced.status.no_profiles")
                    .withStyle(ChatFormatting.YELLOW);
            context.drawCenteredString(this.font, empty, this.width / 2, 50, 0xFFFFFF);
        }

        // ---- Auto-expire the pending-delete window ----
        long now = System.currentTimeMillis();
        // The > 0 check skips the unarmed state, where the deadline is 0. handleDeleteClick()
        // compares against the deadline itself, so this only clears stale state.
        if (this.deleteDeadline > 0 && now >= this.deleteDeadline) {
            this.pendingDeleteProfile = null;
            this.deleteDeadline = 0L;
            // Rebuild so the delete label loses its yellow.
            this.rebuildWidgets();
        }
    }

    /**
     * Four 1 px strips: top, bottom, left and right. fill() end coordinates are exclusive.
     */
    private static void drawBorder(GuiGraphics context, int x, int y, int width, int height, int color) {
        context.fill(x, y, x + width, y + 1, color);
        context.fill(x, y + height - 1, x + width, y + height, color);
        context.fill(x, y, x + 1, y + height, color);
        context.fill(x + width - 1, y, x + width, y + height, color);
    }

    private enum SortMode {

        ALPHABETICAL("text.bridelix.manage.sort.alphabetical"),

        CREATED("text.bridelix.manage.sort.created"),

        UPDATED("text.bridelix.manage.sort.updated"),

        FAVORITES("text.bridelix.manage.sort.favorites");

        private final String translationKey;

        SortMode(String translationKey) {
            this.translationKey = translationKey;
        }

        String translationKey() {
            return this.translationKey;
        }

        /**
         * Wraps from the last constant back to the first, so the declaration order sets the cycle
         * order.
         */
        SortMode next() {
            SortMode[] modes = values();
            return modes[(this.ordinal() + 1) % modes.length];
        }
    }

    @Override
    public void onClose() {
        // minecraft is only set once the screen has been initialised. Without it there is nothing
        // to return to.
        if (this.minecraft != null) {
            this.minecraft.setScreen(parent);
        }
    }
}
