/*
 * Builds a settings screen: a centred column of buttons for saving and loading options, toggling
 * auto-load, switching an advanced mode that reveals a profile entry, opening a config screen, and
 * returning to the parent. init lays the rows out top to bottom, moving y down by SPACING per row.
 * Toggles change settings, save them and call rebuildWidgets, so init runs again with fresh labels
 * and rows. Load can require a second click within a timeout held in loadConfirmDeadline. Save and
 * load go through OperationExecutor, which disables the buttons until its success or failure
 * callback re-enables them.
 */
package com.bridelix;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Main Keep My Options configuration screen.
 *
 * <p>Layout (260 px centred column):</p>
 * <pre>
 *   Title  /  Description
 *   ─────────────────────────────
 *   Save settings
 *   Load settings    [★]   ← auto-load star (4 px gap)
 *   Advanced: ON / OFF
 *   Advanced settings →         (only shown when advanced = ON)
 *   Options / Config settings →
 *   Done
 * </pre>
 */
public final class BrideLixScreen extends Screen {

    // ── Layout constants ─────────────────────────────────────────────────────
    private static final int BUTTON_WIDTH   = 260;
    private static final int BUTTON_HEIGHT  = 20;
    /**
     * The star is square and sized to the button height so it sits flush on the Load row.
     */
    private static final int AUTOLOAD_ICON_SIZE = BUTTON_HEIGHT;
    /**
     * Row pitch of 26 is the 20 px button height plus a 6 px gap.
     */
    private static final int SPACING        = 26;

    // ── Confirmation timeout ─────────────────────────────────────────────────
    private static final long CONFIRM_TIMEOUT_MS = 3_000L;

    // ── State ────────────────────────────────────────────────────────────────
    private final Screen          parent;
    private final ConfigManager   configManager;
    /**
     * The same manager and settings objects are handed to the child screens opened from here, so
     * their changes are seen on return.
     */
    private final ModSettings     settings;

    /** Epoch ms – non-zero means “first click recorded, waiting for second”. */
    private long loadConfirmDeadline = 0L;

    /** Creates the screen with its own config manager and settings. */
    public BrideLixScreen(final Screen parent) {
        super(Component.translatable("text.bridelix.title"));
        this.parent        = parent;
        // Without injected collaborators the screen builds its own manager, and the settings read
        // from that manager's global storage.
        this.configManager = new ConfigManager();
        this.settings      = new ModSettings(this.configManager.globalStorage());
    }

    /**
     * Creates the screen with the given config manager and settings.
     */
    public BrideLixScreen(
            final Screen      parent,
            final ConfigManager configManager,
            final ModSettings settings) {
        super(Component.translatable("text.bridelix.title"));
        this.parent        = parent;
        this.configManager = configManager;
        this.settings      = settings;
    }

    // ── Screen lifecycle ─────────────────────────────────────────────────────

    @Override
    protected void init() {
        // Example with a 854x480 window: cx is 427, bx is 427 - 130 = 297, and the first row
        // starts at y = 80 + 20 = 100.
        int cx = this.width / 2;
        int y  = this.height / 6 + 20;
        int bx = cx - (BUTTON_WIDTH / 2);

        // Compute current profile display name once for this init cycle.
        String currentProfileName = null;
        // A profile name is looked up only in advanced mode; otherwise it stays null and the Save
        // and Load labels get no suffix.
        if (settings.isAdvanced()) {
            currentProfileName = new ProfileManager(configManager.globalStorage()).getDefaultProfile();
            // Falls back to "Default" when no default profile is stored.
            if (currentProfileName == null) currentProfileName = "Default";
        }

        // 1 ── Save ──────────────────────────────────────────────────────────
        MutableComponent saveLabel = Component.translatable("text.bridelix.button.save");
        if (currentProfileName != null) {
            saveLabel.append(" (" + currentProfileName + ")");
        }
        this.addRenderableWidget(
                new ModIconButton(bx, y, BUTTON_WIDTH, BUTTON_HEIGHT,
                        ModIconRenderer.Icon.SAVE, saveLabel,
                        btn -> {
                            // Any other action disarms a pending load confirmation, so a later
                            // Load click starts a new two-click cycle.
                            resetConfirm();
                            doSave();
                        }));
        y += SPACING;

        // 2 ── Load  +  auto-load star ──────────────────────────────────────
        MutableComponent loadLabel = Component.translatable("text.bridelix.button.load");
        if (currentProfileName != null) {
            loadLabel.append(" (" + currentProfileName + ")");
        }
        int loadRowGap = 4;                 // visual gap between LOAD and star
        // 260 - 20 - 4 = 236, so Load, the gap and the square star together span the same 260 px
        // as the other rows, with the star at bx + 240.
        int loadW      = BUTTON_WIDTH - AUTOLOAD_ICON_SIZE - loadRowGap;
        this.addRenderableWidget(
                new ModIconButton(bx, y, loadW, BUTTON_HEIGHT,
                        ModIconRenderer.Icon.LOAD, loadLabel,
                        btn -> handleLoadClick()));

        // Star toggle – on the same row as LOAD, same height.
        int starX  = bx + loadW + loadRowGap;
        // Gold marks auto-load on and gray marks it off; toggling rebuilds the widgets so the
        // colour follows the new state.
        Component starLabel = Component.literal("★")
                .withStyle(settings.isAutoLoad() ? ChatFormatting.GOLD : ChatFormatting.GRAY);
        this.addRenderableWidget(
                Button.builder(starLabel, btn -> handleAutoLoadClick())
                        .bounds(starX, y, AUTOLOAD_ICON_SIZE, AUTOLOAD_ICON_SIZE)
                        .build());
        y += SPACING;

        // 3 ── Advanced toggle ───────────────────────────────────────────────
        this.addRenderableWidget(
                new ModIconButton(bx, y, BUTTON_WIDTH, BUTTON_HEIGHT,
                        ModIconRenderer.Icon.ADVANCED, buildAdvancedLabel(),
                        btn -> {
                            resetConfirm();
                            // The flip is saved at once, and the rebuild shows or hides the
                            // Advanced Settings row and the profile suffix on Save and Load.
                            settings.setAdvanced(!settings.isAdvanced());
                            settings.save();
                            this.rebuildWidgets();
                        }));
        y += SPACING;

        // 4 ── Advanced Settings (only when advanced is ON) ──────────────────
        if (settings.isAdvanced()) {
            // When advanced is off this row and its SPACING step are skipped, so Settings and Done
            // move up one row.
            this.addRenderableWidget(
                    new ModIconButton(bx, y, BUTTON_WIDTH, BUTTON_HEIGHT,
                            ModIconRenderer.Icon.MANAGE,
                            Component.translatable("text.bridelix.button.advanced"),
                            btn -> {
                                resetConfirm();
                                if (this.minecraft != null) {
                                    // A fresh ProfileManager over the same global storage is
                                    // passed to the advanced screen, which gets this screen as its
                                    // parent.
                                    ProfileManager pm =
                                            new ProfileManager(configManager.globalStorage());
                                    this.minecraft.setScreen(
                                            new AdvancedSettingsScreen(this, configManager, settings, pm));
                                }
                            }));
            y += SPACING;
        }

        // 5 ── Options / Config settings ─────────────────────────────────────
        this.addRenderableWidget(
                new ModIconButton(bx, y, BUTTON_WIDTH, BUTTON_HEIGHT,
                        ModIconRenderer.Icon.SETTINGS,
                        Component.translatable("text.bridelix.button.settings"),
                        btn -> {
                            resetConfirm();
                            if (this.minecraft != null) {
                                this.minecraft.setScreen(
                                        ClothConfigSettingsScreen.build(this, configManager, settings));
                            }
                        }));
        y += SPACING;

        // ── Divider + Done ────────────────────────────────────────────────────
        y += 8;
        // Done sits an extra 8 px below the normal row pitch, apart from the action rows.
        this.addRenderableWidget(
                Button.builder(Component.translatable("gui.done"), btn -> {
                    resetConfirm();
                    onClose();
                }).bounds(bx, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());


    }

    // ── Label builders ───────────────────────────────────────────────────────

    private MutableComponent buildAdvancedLabel() {
        // Renders as the toggle name, a colon, then ON in green or OFF in red.
        return Component.translatable("text.bridelix.button.advanced_toggle").append(": ")
                .append(settings.isAdvanced()
                        ? Component.translatable("options.on").withStyle(ChatFormatting.GREEN)
                        : Component.translatable("options.off").withStyle(ChatFormatting.RED));
    }

    // ── Handlers ─────────────────────────────────────────────────────────────

    private void handleAutoLoadClick() {
        // First-time info popup
        if (!settings.isAutoLoadInfoShown()) {
            // While the info flag is unset, a click only opens the popup and does not toggle
            // auto-load; the popup gets a callback that rebuilds this screen's widgets.
            if (this.minecraft != null) {
                this.minecraft.setScreen(
                        new AutoLoadInfoPopup(this, settings, () -> this.rebuildWidgets()));
            }
            return;
        }
        // The toggle is saved before the rebuild, so the star colour and the chat message both
        // reflect the new value.
        settings.setAutoLoad(!settings.isAutoLoad());
        settings.save();
        this.rebuildWidgets();
        if (settings.isAutoLoad()) {
            Feedback.success("text.bridelix.chat.autoload_enabled");
        } else {
            Feedback.disabled("text.bridelix.chat.autoload_disabled");
        }
    }

    /**
     * Handles a click on the Load button.
     *
     * <p>When {@code requireLoadConfirmation} is enabled, the first click arms
     * the button (3-second window) and the real load happens on the second
     * click.  If the window expires without a second click, nothing happens.
     * A prompt overlay signals the armed state.</p>
     *
     * <p>When confirmation is disabled the load executes immediately.</p>
     */
    private void handleLoadClick() {
        // With confirmation off, a single click loads at once and the deadline is never touched.
        if (!settings.isRequireLoadConfirmation()) {
            doLoad();
            return;
        }

        long now = System.currentTimeMillis();

        // Example: a first click at t = 10000 sets the deadline to 13000; a click at 12500 loads,
        // while one at 13000 or later arms again instead.
        if (loadConfirmDeadline > 0 && now < loadConfirmDeadline) {
            // Second click within deadline → execute
            loadConfirmDeadline = 0L;
            doLoad();
        } else {
            // First click → show prompt and arm
            loadConfirmDeadline = now + CONFIRM_TIMEOUT_MS;
            // ORing the yellow RGB with 0xFF000000 sets the alpha byte so the overlay colour is
            // fully opaque.
            FeedbackOverlay.show(
                    Component.translatable("text.bridelix.confirm.press_again")
                            .withStyle(ChatFormatting.YELLOW),
                    ChatFormatting.YELLOW.getColor() | 0xFF000000);
        }
    }

    private void resetConfirm() {
        loadConfirmDeadline = 0L;
    }

    // ── Operations ───────────────────────────────────────────────────────────

    private void doSave() {
        // submit returns false when it does not accept the job; both callbacks re-enable the
        // buttons, so the screen is usable again whether the save succeeds or fails.
        boolean submitted = OperationExecutor.submit(this.minecraft, () -> configManager.saveMyOptions(settings), () -> {
            setButtonsActive(true);
            Feedback.success("text.bridelix.chat.save_success");
        }, error -> {
            setButtonsActive(true);
            Logger.get().error("Save failed", error);
            Feedback.error(error.getMessage());
        });
        // Buttons are disabled only for an accepted job; a rejected one leaves them active and
        // shows a busy warning.
        if (submitted) setButtonsActive(false);
        else Feedback.warning("text.bridelix.operation.busy");
    }

    private void doLoad() {
        // On success the loaded settings are pushed into the running client through
        // LiveSettingsApplier before the success message.
        boolean submitted = OperationExecutor.submit(this.minecraft, () -> configManager.loadMyOptions(settings), () -> {
            setButtonsActive(true);
            LiveSettingsApplier.apply(settings);
            Feedback.success("text.bridelix.chat.load_success");
        }, error -> {
            setButtonsActive(true);
            Logger.get().error("Load failed", error);
            Feedback.error(error.getMessage());
        });
        if (submitted) setButtonsActive(false);
        else Feedback.warning("text.bridelix.operation.busy");
    }

    private void setButtonsActive(boolean active) {
        // Every child that is a Button is switched, including the star and Done, which are built
        // with Button.builder.
        for (final GuiEventListener element : this.children()) {
            if (element instanceof Button button) button.active = active;
        }
    }

    // ── Rendering ────────────────────────────────────────────────────────────

    @Override
    public void render(final GuiGraphics context, final int mouseX, final int mouseY, final float delta) {
        // Background first, then the widgets, then the title at y = 16 and the gray description at
        // y = 30 drawn over them.
        this.renderBackground(context, mouseX, mouseY, delta);
        super.render(context, mouseX, mouseY, delta);

        context.drawCenteredString(this.font, this.title, this.width / 2, 16, 0xFFFFFF);

        Component desc = Component.translatable("text.bridelix.description")
                .withStyle(ChatFormatting.GRAY);
        context.drawCenteredString(this.font, desc, this.width / 2, 30, 0xFFFFFF);

        // Expire a pending load confirmation
        if (loadConfirmDeadline > 0) {
            // Each frame checks the deadline and zeroes it once passed; handleLoadClick also
            // compares against the current time, so a late click arms again even between frames.
            long remaining = loadConfirmDeadline - System.currentTimeMillis();
            if (remaining <= 0) {
                loadConfirmDeadline = 0L; // expired – clears automatically
            }
        }
    }

    // ── Close ────────────────────────────────────────────────────────────────

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            // After switching back, the parent is handed to
            // ScreenRebuildCompat.rebuildAfterProfileLoad.
            this.minecraft.setScreen(this.parent);
            ScreenRebuildCompat.rebuildAfterProfileLoad(this.parent);
        }
    }

}
