/*
 * Lists the available backups as buttons and restores the chosen one after a second confirming
 * click within five seconds. The restore is handed to OperationExecutor with success and error
 * callbacks. While it runs, every button is disabled and closing the screen is ignored, and a
 * status line shows progress and outcome. Each state change calls rebuildWidgets, which reruns
 * init so the buttons pick up the current running flag.
 */
package com.bridelix;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class BackupRestoreScreen extends Screen {
    private static final int WIDTH = 330;
    private static final int HEIGHT = 20;
    private static final DateTimeFormatter TIME = DateTimeFormatter
            .ofPattern("dd.MM.yyyy HH:mm")
            .withZone(ZoneId.systemDefault());

    private final Screen parent;
    private final ConfigManager manager;
    private final ModSettings settings;
    /**
     * The pending confirmation: the backup clicked once and the time until which a second click on
     * it will restore.
     */
    private String armedBackupId;
    private long armedUntil;
    private boolean running;
    private String status = "";

    public BackupRestoreScreen(Screen parent, ConfigManager manager, ModSettings settings) {
        super(Component.translatable("text.bridelix.backup.title"));
        this.parent = parent;
        this.manager = manager;
        this.settings = settings;
    }

    @Override
    protected void init() {
        int x = width / 2 - WIDTH / 2;
        int y = 42;
        List<BackupManager.Descriptor> backups;
        try {
            backups = manager.listBackups();
        } catch (RuntimeException e) {
            backups = List.of();
            // A message-less exception shows "Unknown error", as Feedback.error does, so render
            // never meets a null status.
            status = e.getMessage() == null ? "Unknown error" : e.getMessage();
        }
        // Each row takes 23 px of the height left after 120 px of margins: height 240 fits 5 rows.
        // At least one row is kept, and since listBackups is assumed to come newest first like
        // list, the oldest backups drop off.
        int shown = Math.min(backups.size(), Math.max(1, (height - 120) / 23));
        for (int index = 0; index < shown; index++) {
            BackupManager.Descriptor backup = backups.get(index);
            // Global default backups store an empty profile, so they are labelled "Default".
            String profile = backup.profile().isBlank() ? "Default" : backup.profile();
            Component label = Component.translatable(
                    "text.bridelix.backup.apply",
                    profile,
                    TIME.format(backup.createdAt())
            );
            Button restore = Button.builder(label, button -> armOrRestore(backup))
                    .bounds(x, y, WIDTH, HEIGHT)
                    .build();
            restore.active = !running;
            addRenderableWidget(restore);
            y += 23;
        }
        Button done = Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(x, height - 28, WIDTH, HEIGHT)
                .build();
        done.active = !running;
        addRenderableWidget(done);
    }

    /**
     * The first click, a click on another backup, or a click after the 5000 ms window only arms
     * that backup and shows the confirmation text. A repeat click inside the window restores all
     * areas of the backup.
     */
    private void armOrRestore(BackupManager.Descriptor backup) {
        long now = System.currentTimeMillis();
        if (!backup.id().equals(armedBackupId) || now >= armedUntil) {
            armedBackupId = backup.id();
            armedUntil = now + 5_000L;
            status = Component.translatable("text.bridelix.backup.confirm").getString();
            return;
        }

        // Set before submitting, and the widgets rebuilt, so no button can be pressed again while
        // the restore is pending.
        running = true;
        status = Component.translatable("text.bridelix.backup.restoring").getString();
        rebuildWidgets();
        boolean submitted = OperationExecutor.submit(
                minecraft,
                () -> manager.restoreBackup(backup, backup.areas(), settings),
                () -> {
                    running = false;
                    // Applies the restored settings to the running game before reporting success.
                    LiveSettingsApplier.apply(settings);
                    status = Component.translatable("text.bridelix.backup.restored").getString();
                    rebuildWidgets();
                },
                error -> {
                    running = false;
                    Logger.get().error("Backup restoration failed", error);
                    Feedback.error(error.getMessage());
                    status = Component.translatable("text.bridelix.backup.failed").getString();
                    rebuildWidgets();
                }
        );
        // When the executor refuses the task, the busy flag is cleared and the busy message is
        // shown, so the buttons work again.
        if (!submitted) {
            running = false;
            status = Component.translatable("text.bridelix.operation.busy").getString();
            rebuildWidgets();
        }
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        renderBackground(context, mouseX, mouseY, delta);
        super.render(context, mouseX, mouseY, delta);
        context.drawCenteredString(font, title, width / 2, 18, 0xFFFFFF);
        if (!status.isBlank()) {
            context.drawCenteredString(
                    font,
                    Component.literal(status).withStyle(running ? ChatFormatting.YELLOW : ChatFormatting.GRAY),
                    width / 2,
                    height - 42,
                    0xFFFFFF
            );
        }
    }

    @Override
    public void onClose() {
        // Ignored while a restore runs, so the player cannot leave the screen before the callbacks
        // clear running.
        if (!running && minecraft != null) {
            minecraft.setScreen(parent);
        }
    }
}
