/*
 * Holds a single on-screen message with its colour and expiry time; show sets it from any thread,
 * and render draws it near the bottom centre of the screen. Each new show replaces the previous
 * message and restarts the 4-second timer. The text fades in over the first 500 ms and fades out
 * over the last 500 ms, and clear hides it at once.
 */
package com.bridelix;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * On-screen overlay feedback.
 */
public final class FeedbackOverlay {

    private static final long DISPLAY_DURATION_MS = 4000;
    private static final long FADE_MS = 500;

    /**
     * Written under the class lock by show and clear, and read without locking by render; volatile
     * makes each write visible to the render thread.
     */
    private static volatile Component currentMessage = null;
    private static volatile int currentColor = 0xFFFFFF;
    private static volatile long displayUntil = 0;

    private FeedbackOverlay() {
        throw new UnsupportedOperationException("Utility class");
    }

    public static synchronized void show(final Component message, final int color) {
        if (message == null) {
            return;
        }
        currentMessage = message;
        currentColor = color;
        // The expiry is measured from this call, so a repeated show extends the display and
        // restarts the fade-in.
        displayUntil = System.currentTimeMillis() + DISPLAY_DURATION_MS;
    }

    public static synchronized void clear() {
        currentMessage = null;
        displayUntil = 0;
    }

    public static void render(final GuiGraphics context) {
        final long now = System.currentTimeMillis();
        // Read once, so a clear() from another thread cannot null it between the check and the draw.
        final Component message = currentMessage;
        // Draws nothing once the expiry has passed, which includes the state after clear, where
        // displayUntil is 0.
        if (now >= displayUntil || message == null) {
            return;
        }

        final Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return;
        }

        final int screenWidth = context.guiWidth();
        final int screenHeight = context.guiHeight();
        // 48 GUI-scaled pixels above the bottom edge, centred horizontally.
        final int y = screenHeight - 48;
        final int alpha = computeAlpha(now);
        // Alpha goes into the top byte and replaces any alpha bits in the stored colour; for
        // example, alpha 128 with green 0x55FF55 gives 0x8055FF55.
        final int color = (alpha << 24) | (currentColor & 0x00FFFFFF);

        context.drawCenteredString(
                client.font,
                message,
                screenWidth / 2,
                y,
                color
        );
    }

    /**
     * Fade-out takes priority: with 250 ms left, alpha is 250*255/500 = 127.
     */
    private static int computeAlpha(final long now) {
        final long remaining = displayUntil - now;
        if (remaining < FADE_MS) {
            return (int) Math.max(0, (remaining * 255) / FADE_MS);
        }
        // Fade-in: 100 ms after show, remaining is 3900, sinceStart is 100 and alpha is 51.
        // Between the two fades alpha stays at 255.
        final long sinceStart = DISPLAY_DURATION_MS - remaining;
        if (sinceStart < FADE_MS) {
            return (int) Math.max(0, (sinceStart * 255) / FADE_MS);
        }
        return 255;
    }

    public static void showSuccess(final Component message) {
        show(message, ChatFormatting.GREEN.getColor());
    }

    public static void showError(final Component message) {
        show(message, ChatFormatting.RED.getColor());
    }

    public static void showWarning(final Component message) {
        show(message, ChatFormatting.YELLOW.getColor() | 0xFF000000);
    }
}
