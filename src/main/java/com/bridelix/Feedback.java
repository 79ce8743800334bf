/*
 * Turns translation keys or raw error text into coloured chat components and shows each one twice:
 * as a timed overlay through FeedbackOverlay and as a chat line queued on the client thread. A
 * volatile flag, settable from any thread, silences success, warning and disabled messages, but
 * errors are always sent. Each overload builds its component and hands it to send.
 */
package com.bridelix;

import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Utility for sending feedback messages to the player.
 * Supports success, error, warning, and disabled messages, shown both as an overlay and in chat.
 */
public final class Feedback {

    /**
     * Volatile so a change made on any thread is seen by the next message without locking.
     */
    private static volatile boolean notificationsEnabled = true;

    private Feedback() {
        throw new UnsupportedOperationException("Utility class");
    }

    public static void setNotificationsEnabled(final boolean enabled) {
        notificationsEnabled = enabled;
    }

    static boolean notificationsEnabled() {
        return notificationsEnabled;
    }

    public static void success(final String translationKey) {
        // The null check runs before the flag check, so a null key throws even while notifications
        // are off.
        Objects.requireNonNull(translationKey, "translationKey");
        if (!notificationsEnabled) return;
        final Component msg = Component.translatable(translationKey)
                .withStyle(ChatFormatting.GREEN);
        send(msg);
    }

    /**
     * The varargs become the translation's format arguments.
     */
    public static void success(final String translationKey, final Object... args) {
        Objects.requireNonNull(translationKey, "translationKey");
        if (!notificationsEnabled) return;
        final Component msg = Component.translatable(translationKey, args)
                .withStyle(ChatFormatting.GREEN);
        send(msg);
    }

    /**
     * Ignores notificationsEnabled. A null message becomes "Unknown error", and the text is used
     * literally rather than as a translation key, behind a red prefix.
     */
    public static void error(final String message) {
        final String safe = message == null ? "Unknown error" : message;
        final MutableComponent prefix = Component.literal("[Keep My Options] ").withStyle(ChatFormatting.RED);
        final MutableComponent body = Component.literal(safe).withStyle(ChatFormatting.RED);
        send(prefix.append(body));
    }

    public static void warning(final String translationKey) {
        Objects.requireNonNull(translationKey, "translationKey");
        if (!notificationsEnabled) return;
        final Component msg = Component.translatable(translationKey)
                .withStyle(ChatFormatting.YELLOW);
        send(msg);
    }

    public static void warning(final String translationKey, final Object... args) {
        Objects.requireNonNull(translationKey, "translationKey");
        if (!notificationsEnabled) return;
        final Component msg = Component.translatable(translationKey, args)
                .withStyle(ChatFormatting.YELLOW);
        send(msg);
    }

    /**
     * Uses the same red as errors, but the text is translated and can be muted.
     */
    public static void disabled(final String translationKey) {
        Objects.requireNonNull(translationKey, "translationKey");
        if (!notificationsEnabled) return;
        final Component msg = Component.translatable(translationKey)
                .withStyle(ChatFormatting.RED);
        send(msg);
    }

    public static void disabled(final String translationKey, final Object... args) {
        Objects.requireNonNull(translationKey, "translationKey");
        if (!notificationsEnabled) return;
        final Component msg = Component.translatable(translationKey, args)
                .withStyle(ChatFormatting.RED);
        send(msg);
    }

    /**
     * The overlay is set first, synchronously on the caller's thread, with white as the base
     * colour while the component carries its own style; the chat line follows.
     */
    private static void send(final Component text) {
        FeedbackOverlay.show(text, 0xFFFFFF);

        final Minecraft client = Minecraft.getInstance();
        // With no client instance the overlay has still been set; only the chat line is skipped,
        // and a warning is logged.
        if (client == null) {
            Logger.get().warn("Cannot send chat feedback: MinecraftClient is null. Message was: {}", text.getString());
            return;
        }

        // execute defers to the client thread, so the player is checked when the task runs, not
        // when send is called. If there is no player then, the chat line is not shown and only a
        // debug line is logged.
        client.execute(() -> {
            if (client.player != null) {
                client.player.displayClientMessage(text, false);
            } else {
                Logger.get().debug("Feedback queued while no player is available");
            }
        });
    }
}
