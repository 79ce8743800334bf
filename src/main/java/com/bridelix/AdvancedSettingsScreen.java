/*
 * Builds a hub of buttons that open the profile-related screens, reload the most recently saved
 * profile and wipe the mod's state after a two-click confirmation. init lays the buttons out top
 * to bottom and asks findLastSave for the last-saved profile each time it runs. Loading and
 * resetting go through OperationExecutor; they disable every button while pending, and their
 * callbacks rebuild the widgets or leave the screen. resetArmedUntil is the only state kept
 * between rebuilds and decides whether the reset button shows its confirm text. Each sub-screen
 * receives this screen as its parent, so closing it returns here.
 */
package com.bridelix;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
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
 * Central hub for advanced actions: Add new profile, Last save, Reset, Manage, Resource Pack Manager, Backup,
 * Auto-load profile.
 */
public final class AdvancedSettingsScreen extends Screen
{
    private static final int BUTTON_WIDTH = 300;
    private static final int BUTTON_HEIGHT = 20;
    /**
     * Vertical step between rows: a 20 px button plus a 6 px gap. Another 6 px is added between
     * groups, so from y = 50 the rows fall at 50, 82, 114, 140, 166 and 192, with Done at 224.
     */
    private static final int SPACING = 26;

    private final Screen parent;
    private final ConfigManager configManager;
    private final ModSettings settings;
    private final ProfileManager profileManager;
    /**
     * Epoch millis until which a click on the reset button performs the reset; 0 means disarmed.
     * It survives rebuildWidgets because it is a field.
     */
    private long resetArmedUntil = 0L;

    public AdvancedSettingsScreen(Screen parent, ConfigManager configManager, ModSettings settings, ProfileManager profileManager)
    {
        super(Component.translatable("text.bridelix.advanced.title"));
        this.parent = parent;
        this.configManager = configManager;
        this.settings = settings;
        this.profileManager = profileManager;
    }

    @Override
    protected void init()
    {
        int centerX = this.width / 2;
        int buttonX = centerX - BUTTON_WIDTH / 2;
        int y = 50;

        this.addRenderableWidget(new ModIconButton(buttonX, y, BUTTON_WIDTH, BUTTON_HEIGHT, ModIconRenderer.Icon.SAVE, Component.translatable("text.bridelix.advanced.add_new"), btn ->
        {
            if (this.minecraft != null)
            {
                this.minecraft.setScreen(new AddProfileDialog(this, this.configManager, this.settings, this.profileManager));
            }
        }));
        y += SPACING;

        y += 6;

        // Recomputed every time init runs, including after a load or a failed reset, so the label
        // follows the latest save.
        LastSaveInfo lastSave = findLastSave();
        if (lastSave != null)
        {
            MutableComponent lastSaveLabel = Component.translatable("text.bridelix.advanced.last_save").append(": ")
                .append(Component.literal(lastSave.name).withStyle(ChatFormatting.AQUA)).append(" (")
                .append(Component.literal(lastSave.timeText).withStyle(ChatFormatting.YELLOW)).append(")");
            // The lambda captures this LastSaveInfo, so the button loads the name that was found
            // when the widgets were built.
            this.addRenderableWidget(new ModIconButton(buttonX, y, BUTTON_WIDTH, BUTTON_HEIGHT, ModIconRenderer.Icon.LOAD, lastSaveLabel, btn -> loadProfileAsync(lastSave.name)));
            y += SPACING;
        }
        else
        {
            // A placeholder with a no-op action keeps the layout the same height whether or not a
            // last save exists.
            this.addRenderableWidget(Button.builder(Component.translatable("text.bridelix.advanced.no_last_save").withStyle(ChatFormatting.GRAY), btn -> {}).bounds(buttonX, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
            y += SPACING;
        }

        y += 6;

        // Two half-width buttons of (300 - 6) / 2 = 147 px each; the second starts 150 px from the
        // left edge.
        int smallButtonWidth = (BUTTON_WIDTH - 6) / 2;
        this.addRenderableWidget(new ModIconButton(buttonX, y, smallButtonWidth, BUTTON_HEIGHT, ModIconRenderer.Icon.MANAGE, Component.translatable("text.bridelix.button.manage"), btn ->
        {
            if (this.minecraft != null)
            {
                this.minecraft.setScreen(new ManageProfilesScreen(this, this.configManager, this.settings, this.profileManager));
            }
        }));
        // The label is chosen only when the widgets are built, which is why handleCompleteReset
        // rebuilds after arming.
        this.addRenderableWidget(new ModIconButton(buttonX + smallButtonWidth + 3, y, smallButtonWidth, BUTTON_HEIGHT, ModIconRenderer.Icon.DELETE, Component.translatable((System.currentTimeMillis() < this.resetArmedUntil) ? "text.bridelix.reset.confirm" : "text.bridelix.reset.button").withStyle(ChatFormatting.RED), btn -> handleCompleteReset()));
        y += SPACING;

        this.addRenderableWidget(new ModIconButton(buttonX, y, BUTTON_WIDTH, BUTTON_HEIGHT, ModIconRenderer.Icon.MANAGE, Component.translatable("text.bridelix.button.resource_pack_manager"), btn ->
        {
            if (this.minecraft != null)
            {
                this.minecraft.setScreen(new ResourcePackManagerScreen(this, this.configManager));
            }
        }));
        y += SPACING;

        this.addRenderableWidget(new ModIconButton(buttonX, y, BUTTON_WIDTH, BUTTON_HEIGHT, ModIconRenderer.Icon.MANAGE, Component.translatable("text.bridelix.backup.title"), btn ->
        {
            if (this.minecraft != null)
            {
                this.minecraft.setScreen(new BackupRestoreScreen(this, this.configManager, this.settings));
            }
        }));
        y += SPACING;

        this.addRenderableWidget(new ModIconButton(buttonX, y, BUTTON_WIDTH, BUTTON_HEIGHT, ModIconRenderer.Icon.MANAGE, Component.translatable("text.bridelix.auto_load_profile.title"), btn ->
        {
            if (this.minecraft != null)
            {
                this.minecraft.setScreen(new AutoLoadProfileSelectScreen(this, this.settings, this.profileManager));
            }
        }));
        y += SPACING;

        y += 6;
        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), btn -> this.onClose()).bounds(buttonX, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
    }

    /**
     * Returns the save recorded by ProfileManager when there is one. Otherwise it scans the
     * profiles folder for sub-folders holding an options.txt and picks the one whose file was
     * modified most recently. Returns null when the folder is missing, holds no such sub-folder or
     * cannot be listed; a single unreadable file is logged and skipped.
     */
    private LastSaveInfo findLastSave()
    {
        ProfileManager.LastSavedProfile recorded = this.profileManager.lastSavedProfile();
        if (recorded != null)
        {
            return new LastSaveInfo(recorded.name(), formatRelativeTime(Instant.ofEpochMilli(recorded.savedAtMillis())));
        }

        try
        {
            Path dir = this.profileManager.profilesDir();
            if (!Files.isDirectory(dir))
            {
                return null;
            }

            Path newest = null;
            // Instant.MIN ensures the first readable file wins its comparison.
            Instant newestTime = Instant.MIN;

            List<Path> profiles = new ArrayList<>();
            // The entries are collected into a list so the directory stream is closed before any
            // attributes are read.
            try (Stream<Path> stream = Files.list(dir))
            {
                stream.forEach(profiles::add);
            }

            for (Path p : profiles)
            {
                if (!Files.isDirectory(p))
                {
                    continue;
                }
                Path optionsFile = p.resolve("options.txt");
                if (!Files.isRegularFile(optionsFile))
                {
                    continue;
                }

                try
                {
                    BasicFileAttributes attrs = Files.readAttributes(optionsFile, BasicFileAttributes.class);
                    Instant modified = attrs.lastModifiedTime().toInstant();
                    // Only a strictly later time replaces the current pick, so on equal times the
                    // first folder met in the listing is kept; Files.list gives no particular
                    // order.
                    if (modified.isAfter(newestTime))
                    {
                        newestTime = modified;
                        newest = p;
                    }
                }
                catch (IOException e)
                {
                    Logger.get().warn("Failed to read attributes for: " + p, e);
                }
            }

            if (newest == null)
            {
                return null;
            }

            // The folder name is used as the profile name.
            return new LastSaveInfo(newest.getFileName().toString(), formatRelativeTime(newestTime));
        }
        catch (IOException e)
        {
            Logger.get().warn("Failed to find last save", e);
            return null;
        }
    }

    /**
     * The first click, or any click after the window has passed, arms the reset for 8 seconds,
     * shows a red warning and rebuilds so the button reads as a confirmation. A click inside the
     * window submits resetMod, and a failure clears the arm so the next click asks again. For
     * example, a click at t = 1000 arms until 9000; a click at 5000 resets, while one at 9000 arms
     * again.
     */
    private void handleCompleteReset()
    {
        long now = System.currentTimeMillis();
        if (now >= this.resetArmedUntil)
        {
            this.resetArmedUntil = now + 8000L;
            FeedbackOverlay.show(Component.translatable("text.bridelix.reset.warning").withStyle(ChatFormatting.RED), ChatFormatting.RED.getColor());
            this.rebuildWidgets();
            return;
        }

        boolean submitted = OperationExecutor.submit(this.minecraft, () -> this.configManager.resetMod(this.settings), () ->
        {
            Feedback.success("text.bridelix.reset.success");
            this.onClose();
        }, error ->
        {
            Feedback.error(error.getMessage());
            this.resetArmedUntil = 0L;
            this.rebuildWidgets();
        });
        if (submitted)
        {
            // Every button is disabled while the job is pending; the success callback leaves the
            // screen and the error callback rebuilds it, which brings back active buttons.
            for (GuiEventListener element : this.children())
            {
                if (element instanceof Button button)
                {
                    button.active = false;
                }
            }
        }
        else
        {
            Feedback.warning("text.bridelix.operation.busy");
        }
    }

    /**
     * Compares calendar dates in the system time zone, not elapsed hours, so 23:59 yesterday and
     * 00:01 today are one day apart. The same day gives HH:mm and one day gives Yesterday. Two to
     * six days give N days ago, 7 to 29 days give whole weeks (13 days give 1 week, 14 give 2
     * weeks), and 30 or more give a dd.MM.yyyy date.
     */
    private static String formatRelativeTime(Instant instant)
    {
        Instant now = Instant.now();
        LocalDateTime time = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
        LocalDateTime today = LocalDateTime.ofInstant(now, ZoneId.systemDefault());

        long daysBetween = ChronoUnit.DAYS.between(time.toLocalDate(), today.toLocalDate());

        if (daysBetween == 0)
        {
            return time.format(DateTimeFormatter.ofPattern("HH:mm"));
        }
        else if (daysBetween == 1)
        {
            return "Yesterday";
        }
        else if (daysBetween < 7)
        {
            return daysBetween + " days ago";
        }
        else if (daysBetween < 30)
        {
            return (daysBetween / 7) + " week" + ((daysBetween / 7) == 1 ? "" : "s") + " ago";
        }
        else
        {
            return time.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        }
    }

    /**
     * Pairs a profile name with its ready-to-show time text.
     */
    private record LastSaveInfo(String name, String timeText) {}

    /**
     * Loads the named profile into settings through OperationExecutor and, on success, applies it
     * to the running game with LiveSettingsApplier. Either outcome rebuilds the widgets, which
     * re-enables them and refreshes the last-save row.
     */
    private void loadProfileAsync(String name)
    {
        boolean submitted = OperationExecutor.submit(this.minecraft, () -> this.configManager.loadProfile(name, this.settings), () ->
        {
            LiveSettingsApplier.apply(this.settings);
            Feedback.success("text.bridelix.chat.profile_load_success", name);
            this.rebuildWidgets();
        }, error ->
        {
            Logger.get().error("Profile action failed", error);
            Feedback.error(error.getMessage());
            this.rebuildWidgets();
        });
        if (submitted)
        {
            for (GuiEventListener element : this.children())
            {
                if (element instanceof Button button)
                {
                    button.active = false;
                }
            }
        }
        else
        {
            Feedback.warning("text.bridelix.operation.busy");
        }
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta)
    {
        this.renderBackground(context, mouseX, mouseY, delta);
        super.render(context, mouseX, mouseY, delta);

        context.drawCenteredString(this.font, this.title, this.width / 2, 20, 0xFFFFFF);
    }

    @Override
    public void onClose()
    {
        if (this.minecraft != null)
        {
            // Returns to the screen that opened this hub.
            this.minecraft.setScreen(this.parent);
        }
    }
}
