/*
 * Tests BackupManager on real folders under a temporary directory. Each test writes game files
 * with ClientRun.write, takes a local backup through a manager over the global folder, changes the
 * game files, and then checks what restore, list and pruning leave on disk. A new manager over the
 * same global folder is built for every call. The last test goes through ConfigManager instead, so
 * the backup and rollback happen inside a profile load that fails.
 */
package com.bridelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** BackupManager: manifest, checksum, prune, restore, and the rollback of a failed load. */
class BackupManagerTest {
    @TempDir
    Path dir;

    /**
     * Resolves the game folder under the temporary directory without creating it; the first
     * ClientRun.write call creates it along with its parents.
     */
    private final Path game() {
        return dir.resolve("game");
    }

    /**
     * Every manager uses global storage at dir/global, the same folder the last test gives
     * ConfigManager, so backups made by one instance are listed by the next.
     */
    private BackupManager manager() {
        return new BackupManager(new GlobalStorage(dir.resolve("global")));
    }

    /**
     * Passing null as the area set restores both recorded areas. The config area is replaced
     * rather than overlaid, and the restore itself leaves a backup whose profile is
     * restore-rollback.
     */
    @Test
    void aBackupListsItsAreasAndRestoresThemWithARollbackSnapshot() throws Exception {
        ClientRun.write(game().resolve("options.txt"), "fov:0.1\n");
        ClientRun.write(game().resolve("config/mod.toml"), "a=1\n");
        // The arguments are version, loader, profile and a maximum number of backups kept; the
        // pruning test shows that maximum at work with 2.
        BackupManager.Descriptor backup = manager().backupLocal(game(), "1.21.1", "neoforge", "p", 5).orElseThrow();
        // Only areas that exist are recorded: OPTIONS for options.txt and CONFIG for the config
        // folder.
        assertEquals(Set.of(BackupManager.Area.OPTIONS, BackupManager.Area.CONFIG), backup.areas());
        Files.writeString(game().resolve("options.txt"), "fov:0.9\n");
        ClientRun.write(game().resolve("config/extra.toml"), "b=2\n");
        manager().restore(backup, game(), null, "1.21.1", "neoforge", 5);
        assertEquals("fov:0.1\n", Files.readString(game().resolve("options.txt")));
        // extra.toml was written after the backup, so its absence shows that the config folder was
        // replaced by the stored copy.
        assertFalse(Files.exists(game().resolve("config/extra.toml")));
        // list returns the newest backup first, so index 0 is the snapshot that restore took of
        // the edited state before writing.
        assertEquals("restore-rollback", manager().list().get(0).profile());
        // Nothing to back up gives no backup.
        assertTrue(manager().backupLocal(dir.resolve("empty"), "1.21.1", "neoforge", "p", 5).isEmpty());
    }

    @Test
    void aTamperedPayloadIsRefusedBeforeAnythingIsTouched() throws Exception {
        ClientRun.write(game().resolve("options.txt"), "fov:0.1\n");
        BackupManager.Descriptor backup = manager().backupLocal(game(), "1.21.1", "neoforge", "p", 5).orElseThrow();
        // Rewriting the stored copy after the backup makes it differ from the checksum recorded
        // for options/options.txt.
        Files.writeString(backup.path().resolve("payload/options/options.txt"), "fov:0.5\n");
        Files.writeString(game().resolve("options.txt"), "fov:0.9\n");
        IOException error = assertThrows(IOException.class,
            () -> manager().restore(backup, game(), Set.of(BackupManager.Area.OPTIONS), "1.21.1", "neoforge", 5));
        // The error names the file by its path under the payload folder, and the live file still
        // holds fov:0.9, so the check runs before anything is written.
        assertEquals("Backup checksum mismatch: options/options.txt", error.getMessage());
        assertEquals("fov:0.9\n", Files.readString(game().resolve("options.txt")));
        // A manifest that no longer parses makes list skip that backup without throwing, which
        // leaves the list empty here.
        Files.writeString(backup.path().resolve("manifest.json"), "{");
        assertTrue(manager().list().isEmpty());
    }

    /**
     * Four backups with a maximum of 2 leave two, and the newest one comes first.
     */
    @Test
    void pruningKeepsTheNewestUpToTheMaximum() throws Exception {
        ClientRun.write(game().resolve("options.txt"), "fov:0.1\n");
        String newest = null;
        for (int i = 0; i < 4; i++) {
            newest = manager().backupLocal(game(), "1.21.1", "neoforge", "p", 2).orElseThrow().id();
            // The pause gives each backup a later clock time than the one before, so newest-first
            // order is never a tie.
            Thread.sleep(2);
        }
        List<BackupManager.Descriptor> kept = manager().list();
        assertEquals(2, kept.size());
        assertEquals(newest, kept.get(0).id());
    }

    /**
     * Game pack Mine is present and profile Broken brings pack New. With resource packs on, the
     * load fails, and afterwards New is absent while Mine stays, so the packs were rolled back
     * from the backup taken for the load.
     */
    @Test
    void aFailedLoadRollsBackFromItsBackup() throws Exception {
        ClientRun.write(game().resolve("resourcepacks/Mine/pack.mcmeta"), "{\"pack\":{\"pack_format\":34}}");
        Path global = dir.resolve("global");
        ClientRun.write(global.resolve("profiles/Broken/resource_packs/New/pack.mcmeta"), "{\"pack\":{\"pack_format\":34}}");
        // ConfigManager gets the same global folder as the managers above, plus the test's game
        // folder.
        ConfigManager configManager = new ConfigManager(global, game());
        // The settings are built over the manager's own global storage, and resource packs are
        // switched on so that the load handles the pack area.
        ModSettings settings = new ModSettings(configManager.globalStorage());
        settings.setResourcePacks(true);
        assertThrows(ConfigManager.ConfigOperationException.class, () -> configManager.loadProfile("Broken", settings));
        assertFalse(Files.exists(game().resolve("resourcepacks/New")));
        assertTrue(Files.exists(game().resolve("resourcepacks/Mine/pack.mcmeta")));
    }
}
