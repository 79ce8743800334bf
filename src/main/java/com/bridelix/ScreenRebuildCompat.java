package com.bridelix;

import net.minecraft.client.gui.screens.Screen;

/**
 * Compatibility helper for rebuilding screens after a profile load.
 */
final class ScreenRebuildCompat {

    private ScreenRebuildCompat() {
    }

    /**
     * Does nothing for screens that do not implement OptionsScreenRefresh.
     */
    static void rebuildAfterProfileLoad(Screen parent) {
        if (parent instanceof OptionsScreenRefresh refresh) {
            refresh.bridelix$rebuildAfterProfileLoad();
        }
    }
}
