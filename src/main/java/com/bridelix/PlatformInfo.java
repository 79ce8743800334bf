/*
 * Reports fixed loader and game version strings, and the game directory from NeoForge's paths,
 * made absolute and normalized.
 */
package com.bridelix;

import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

final class PlatformInfo {
    private PlatformInfo() {
    }

    static String loaderName() {
        return "neoforge";
    }

    static String minecraftVersion() {
        return "1.21.1";
    }

    static Path gameDirectory() {
        return FMLPaths.GAMEDIR.get().toAbsolutePath().normalize();
    }
}
