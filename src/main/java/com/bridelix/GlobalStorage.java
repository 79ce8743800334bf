/*
 * Names a fixed set of subdirectories and one options file under a single root directory and
 * creates them on demand. The accessors only compute paths from the stored root and never touch
 * the disk. ensureLayout must run before those directories can be assumed to exist.
 */
package com.bridelix;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Global storage under the global root (default: {@code ~/.minecraft/keep_my_options_global}):
 *
 * <pre>
 * root/
 *   profiles/
 *   vanilla/                  # vanilla options.txt lives at vanilla/options.txt
 *   mods_config/
 *   resource_packs/
 *   backups/
 * </pre>
 */
public final class GlobalStorage {
    public static final String VANILLA_DIR = "vanilla";
    public static final String MODS_CONFIG_DIR = "mods_config";
    public static final String PROFILES_DIR = "profiles";
    public static final String RESOURCE_PACKS_DIR = "resource_packs";
    public static final String BACKUPS_DIR = "backups";
    public static final String OPTIONS_FILE = "options.txt";

    /**
     * Stored as given, without normalization, so a relative root stays relative to the working
     * directory.
     */
    private final Path globalRoot;

    public GlobalStorage() {
        this(defaultGlobalRoot());
    }

    public GlobalStorage(Path globalRoot) {
        this.globalRoot = Objects.requireNonNull(globalRoot, "globalRoot");
    }

    public Path root() { return globalRoot; }
    /**
     * Each call resolves afresh against the root; nothing is cached and existence is not checked.
     */
    public Path vanillaDir() { return globalRoot.resolve(VANILLA_DIR); }
    public Path modsConfigDir() { return globalRoot.resolve(MODS_CONFIG_DIR); }
    public Path profilesDir() { return globalRoot.resolve(PROFILES_DIR); }
    public Path resourcePacksDir() { return globalRoot.resolve(RESOURCE_PACKS_DIR); }
    public Path backupsDir() { return globalRoot.resolve(BACKUPS_DIR); }
    public Path globalOptionsFile() { return vanillaDir().resolve(OPTIONS_FILE); }

    /**
     * Existing directories are accepted, so this can be called repeatedly without error.
     */
    public void ensureLayout() throws IOException {
        FileUtils.createDirectories(globalRoot);
        FileUtils.createDirectories(vanillaDir());
        FileUtils.createDirectories(modsConfigDir());
        FileUtils.createDirectories(profilesDir());
        FileUtils.createDirectories(resourcePacksDir());
        FileUtils.createDirectories(backupsDir());
    }

    /**
     * Follows links and returns false when the root is missing or is a regular file.
     */
    public boolean exists() { return Files.isDirectory(globalRoot); }

    /**
     * With user.home set to /home/u, the root is /home/u/.minecraft/keep_my_options_global. An
     * unset or blank property throws IllegalStateException instead of producing a relative path.
     */
    public static Path defaultGlobalRoot() {
        String userHome = System.getProperty("user.home");
        if (userHome == null || userHome.isBlank())
            throw new IllegalStateException("user.home system property is not set");
        return Path.of(userHome, ".minecraft", "keep_my_options_global");
    }
}
