package net.neoforged.fml.loading;

import java.nio.file.Path;

/** Stand-in for FML's paths: the game directory, set by the client at start. */
public enum FMLPaths {
    GAMEDIR;

    private Path path;

    public static void loadAbsolutePaths(Path gameDirectory) {
        GAMEDIR.path = gameDirectory.toAbsolutePath().normalize();
    }

    public Path get() {
        return path;
    }
}
