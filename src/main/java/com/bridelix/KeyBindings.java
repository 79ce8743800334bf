/*
 * Holds a K key mapping that opens the settings screen, and runs a GUI smoke test from handle when
 * a system property or environment variable enables it. Across successive handle calls, the test
 * moves from the title screen, or a screen whose simple class name is
 * AccessibilityOnboardingScreen, to the vanilla Options screen, then opens BrideLixScreen, then
 * closes it. Two static flags make each smoke step run only once per process. Queued key presses
 * are then drained on every call.
 */
package com.bridelix;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;

import org.lwjgl.glfw.GLFW;

/**
 * Keybinding for opening the Keep My Options screen, plus the GUI smoke-test hook.
 */
final class KeyBindings {
    private static final String MENU_SMOKE_ENV = "KMO_SMOKE_OPEN_MENU";
    static final String CATEGORY_KEY = "key.categories.bridelix";
    private static final KeyMapping OPEN_SETTINGS = new KeyMapping(
            "key.bridelix.open_settings",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_K,
            CATEGORY_KEY
    );
    private static boolean smokeMenuOpened;
    private static boolean smokeMenuClosed;

    private KeyBindings() {}

    static KeyMapping mapping() { return OPEN_SETTINGS; }

    static void handle(final Minecraft client) {
        final Screen currentScreen = client.screen;
        final boolean smokeEnabled =
                Boolean.getBoolean("bridelix.smokeOpenMenu")
                        || "true".equalsIgnoreCase(System.getenv(MENU_SMOKE_ENV));
        // Each call advances one step: the title screen leads to Options, a later call on Options
        // opens the settings screen, and a call after that closes it.
        if (!smokeMenuOpened && smokeEnabled && currentScreen != null) {
            if (currentScreen instanceof TitleScreen
                    || "AccessibilityOnboardingScreen".equals(currentScreen.getClass().getSimpleName())) {
                // Open the vanilla Options screen first; the menu is opened from there.
                client.setScreen(new OptionsScreen(currentScreen, client.options));
            } else if (currentScreen instanceof OptionsScreen) {
                smokeMenuOpened = true;
                Logger.get().info("Opening Keep My Options screen for the GUI smoke test.");
                client.setScreen(new BrideLixScreen(currentScreen));
            }
        } else if (smokeMenuOpened && !smokeMenuClosed && smokeEnabled
                && currentScreen instanceof BrideLixScreen) {
            smokeMenuClosed = true;
            currentScreen.onClose();
            Logger.get().info("Returned to the rebuilt Options screen after the GUI smoke test.");
        }
        // The loop drains every queued press; client.screen is re-read each time, so extra presses
        // in one tick open screens parented on the previous BrideLixScreen.
        while (OPEN_SETTINGS.consumeClick()) {
            client.setScreen(new BrideLixScreen(client.screen));
        }
    }
}
