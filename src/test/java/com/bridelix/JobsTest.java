/*
 * Drives the client through ClientRun with scripted input, one job per test. Each test writes
 * files into the game and global folders, runs lines such as key presses, clicks, chat commands
 * and waits, then asserts on the returned console text and on the files left on disk. The global
 * folder holds vanilla/options.txt, mods_config, resource_packs, profiles, backups and
 * mod_settings.json; the game folder holds options.txt, config and resourcepacks. Each run call
 * starts the client anew on the same folders, so what one run saved is what the next run reads.
 */
package com.bridelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Jobs 6 to 17 and 21 to 23 of shared/jobs.md, each through the stand-in client as a player runs it. */
class JobsTest extends ClientRun {
    /**
     * All whitespace is removed so that assertions can compare the saved JSON as one compact
     * string, whatever its indentation.
     */
    private String settingsFile() throws Exception {
        return Files.readString(global().resolve(ModSettings.FILE_NAME)).replaceAll("\\s", "");
    }

    /**
     * Counts only the direct entries of the folder; try-with-resources closes the stream from
     * Files.list.
     */
    private long count(Path folder) throws Exception {
        try (Stream<Path> entries = Files.list(folder)) {
            return entries.count();
        }
    }

    /**
     * Graphics is off, so renderDistance is left out of the export while sound, language and the
     * pack list stay. Logs and access_tokens.json are not exported, and only the pack listed in
     * resourcePacks, Active, is copied.
     */
    @Test
    void job6SaveExportsTheChosenSectionsConfigsAndActivePacksAfterABackup() throws Exception {
        write(game().resolve("options.txt"), "renderDistance:12\nsoundCategory_master:0.5\nlang:en_us\n"
            + "resourcePacks:[\"vanilla\",\"file/Active\"]\n");
        write(game().resolve("config/mod.toml"), "a=1\n");
        write(game().resolve("config/logs/latest.txt"), "log\n");
        write(game().resolve("config/access_tokens.json"), "{}\n");
        write(game().resolve("resourcepacks/Active/pack.mcmeta"), "{}");
        write(game().resolve("resourcepacks/Inactive/pack.mcmeta"), "{}");
        // A prior global copy exists, so the first save has something to back up.
        write(global().resolve("vanilla/options.txt"), "renderDistance:2\n");
        settings("\"graphics\":false,\"resourcePacks\":true");
        // Two saves run, one from the screen button and one from /kmo save, each followed by a
        // wait.
        run("key K", "click Save settings", "wait 0.5", "/kmo save", "wait 0.5");
        // The expected text ends with an empty line.
        assertEquals("soundCategory_master:0.5\nlang:en_us\nresourcePacks:[\"vanilla\",\"file/Active\"]\n\n",
            Files.readString(global().resolve("vanilla/options.txt")));
        assertTrue(Files.isRegularFile(global().resolve("mods_config/mod.toml")));
        assertFalse(Files.exists(global().resolve("mods_config/logs")));
        assertFalse(Files.exists(global().resolve("mods_config/access_tokens.json")));
        assertTrue(Files.isDirectory(global().resolve("resource_packs/Active")));
        assertFalse(Files.exists(global().resolve("resource_packs/Inactive")));
        // One backup a save; the first holds the global copy from before.
        assertEquals(2, count(global().resolve("backups")));
        // Index 1 is the older of the two backups, because listBackups returns the newest first,
        // which job17 also relies on.
        assertTrue(new ConfigManager(global(), game()).listBackups().get(1).areas().contains(BackupManager.Area.OPTIONS));
    }

    @Test
    void job7LoadNeedsTwoClicksMergesOverlaysImportsAndAppliesLive() throws Exception {
        write(global().resolve("vanilla/options.txt"), "renderDistance:16\nlang:de_de\nresourcePacks:[\"file/Pack\"]\n");
        write(global().resolve("mods_config/mod.toml"), "b=2\n");
        write(global().resolve("resource_packs/Pack/pack.mcmeta"), "{\"pack\":{\"pack_format\":34}}");
        settings("\"resourcePacks\":true");
        write(game().resolve("options.txt"), "renderDistance:4\nlang:en_us\nlocal:1\n");
        write(game().resolve("config/other.toml"), "c=3\n");
        // A single click only asks for confirmation, and the game file still holds
        // renderDistance:4.
        String out = run("key K", "click Load settings", "wait 0.5");
        assertTrue(out.contains("Press again to confirm"), out);
        assertTrue(Files.readString(game().resolve("options.txt")).contains("renderDistance:4"));
        // Two clicks within one run confirm the load.
        out = run("key K", "click Load settings", "click Load settings", "wait 0.5");
        // Global keys overwrite the local ones, the game-only key local:1 stays in place, and
        // resourcePacks, which the game file lacked, comes last. Blank lines are collapsed before
        // the comparison.
        assertEquals("renderDistance:16\nlang:de_de\nlocal:1\nresourcePacks:[\"file/Pack\"]",
            Files.readString(game().resolve("options.txt")).replace("\n\n", "\n").trim());
        // other.toml stays next to the imported mod.toml, so configs are overlaid, and the pack is
        // copied into resourcepacks.
        assertTrue(Files.isRegularFile(game().resolve("config/mod.toml")));
        assertTrue(Files.isRegularFile(game().resolve("config/other.toml")));
        assertTrue(Files.isRegularFile(game().resolve("resourcepacks/Pack/pack.mcmeta")));
        assertTrue(out.contains("Reloading resources: language de_de, resource packs [file/Pack]"), out);
        assertTrue(out.contains("[chat] Settings loaded from the global storage"), out);
        // /kmo load applies in one step without a second confirming command.
        write(game().resolve("options.txt"), "renderDistance:4\n");
        run("/kmo load", "wait 0.5");
        assertTrue(Files.readString(game().resolve("options.txt")).startsWith("renderDistance:16\n"));
    }

    @Test
    void job8TheStarShowsTheNoticeFirstAndThenToggles() throws Exception {
        // On the first click the star shows the auto-load notice, and enabling auto-load from
        // there also records the notice as shown. The second run's click therefore toggles
        // auto-load off directly.
        String out = run("key K", "click ★", "click Enable auto-load", "wait 0.2");
        assertTrue(out.contains("== screen AutoLoadInfoPopup: Auto-load"), out);
        assertTrue(settingsFile().contains("\"autoLoad\":true,"));
        assertTrue(settingsFile().contains("\"autoLoadInfoShown\":true"));
        out = run("key K", "click ★", "wait 0.2");
        assertTrue(out.contains("[chat] Auto-load disabled"), out);
        assertTrue(settingsFile().contains("\"autoLoad\":false,"));
    }

    @Test
    void job9AdvancedModeShowsTheAdvancedRowAndProfileNames() throws Exception {
        // Advanced mode adds a fifth row and shows the default profile name on the save button.
        String out = run("/kmo advanced on", "/kmo", "wait 0.2");
        assertTrue(out.contains("[chat] Advanced mode: ON"), out);
        assertTrue(out.contains("[1] Save settings (Default)"), out);
        assertTrue(out.contains("[5] Advanced settings"), out);
        out = run("/kmo", "click Advanced: ON", "wait 0.2");
        // Only the text after the last Advanced: OFF is searched, so the check applies to the menu
        // redrawn after the toggle.
        assertTrue(out.contains("[4] Advanced: OFF") && !out.substring(out.lastIndexOf("Advanced: OFF")).contains("Advanced settings"), out);
        assertTrue(run("/kmo advanced off").contains("[chat] Advanced mode: OFF"));
    }

    @Test
    void job10EveryToggleAndTheSliderPersistOnSaveButNotOnCancel() throws Exception {
        // Each click flips a default, so the expected JSON holds the opposite of each one. The
        // three minus clicks take maxBackups from its default of 5 down to 2.
        run("key K", "click Options / Config settings",
            "click Auto-load at startup: No", "click Resource packs: No", "click Activate loaded resource packs: Yes",
            "click Confirm before loading: Yes", "click Advanced: No", "click Data sections",
            "click Graphics: Yes", "click Music & sounds: Yes", "click Key binds: Yes", "click Language: Yes",
            "click Accessibility: Yes", "click Chat: Yes", "click Skin customization: Yes", "click Mod configs: Yes",
            "click Advanced", "click Auto-load a profile on a new instance: No", "click Backups: Yes",
            "click -", "click -", "click -", "click Notifications: Yes", "click Debug mode: No",
            "click Show auto-load notice again: Yes", "click Save & Quit", "wait 0.2");
        // The whole file is compared as one string, so key order and every value must match.
        assertEquals("{\"graphics\":false,\"musicSound\":false,\"keybinds\":false,\"language\":false,"
            + "\"accessibility\":false,\"chat\":false,\"skinCustomization\":false,\"modsConfig\":false,"
            + "\"resourcePacks\":true,\"autoLoad\":true,\"advanced\":true,\"requireLoadConfirmation\":false,"
            + "\"autoLoadOnNewInstance\":true,\"autoLoadProfileName\":\"\",\"autoActivateResourcePacks\":false,"
            + "\"autoLoadInfoShown\":true,\"debugMode\":true,\"notificationsEnabled\":false,\"backupEnabled\":false,"
            + "\"maxBackups\":2}", settingsFile());
        // Graphics is switched on and then cancelled, so it stays false. The plus click takes
        // maxBackups from 2 to 3 before button 12 is clicked.
        run("/kmo config", "click Data sections", "click Graphics: No", "click Cancel",
            "/kmo config", "click Advanced", "click +", "click 12", "click Save & Quit", "wait 0.2");
        // Cancel keeps graphics off; the slider's Reset puts back its default of 5.
        assertTrue(settingsFile().contains("\"graphics\":false") && settingsFile().contains("\"maxBackups\":5"));
    }

    @Test
    void job11AddProfileSavesTheFolderAndIconAndIgnoresABlankName() throws Exception {
        write(game().resolve("options.txt"), "lang:en_us\n");
        // A blank name and bad/name are both refused, leaving only one profile; click 9 picks the
        // icon that getIcon later reports as CHEST.
        String out = run("/kmo advanced on", "/kmo", "click Advanced settings", "click Add new profile",
            "type", "click Create", "type bad/name", "click Create", "wait 0.5",
            "type My Pack", "click 9", "click Create", "wait 0.5");
        assertTrue(out.contains("[chat] Profile My Pack saved"), out);
        assertEquals(1, count(global().resolve("profiles")));
        // The space in My Pack becomes an underscore in the folder name.
        assertTrue(Files.isRegularFile(global().resolve("profiles/My_Pack/options.txt")));
        // Manage profiles asks for the icon by the folder's name.
        assertEquals(ProfileIcon.CHEST, new ProfileManager(new GlobalStorage(global())).getIcon("My_Pack"));
        // The metadata keys both createdAt and updatedAt by the display name My Pack, not by the
        // folder name.
        assertTrue(Files.readString(global().resolve(ProfileManager.META_FILE))
            .matches("(?s).*\"createdAt\": \\{\\s*\"My Pack\".*\"updatedAt\": \\{\\s*\"My Pack\".*"));
    }

    @Test
    void job12ProfileCommandsSaveLoadAndRejectBadNames() throws Exception {
        write(game().resolve("options.txt"), "renderDistance:8\n");
        run("/kmo profile save Alpha", "wait 0.5");
        write(game().resolve("options.txt"), "renderDistance:30\n");
        // One run covers a good load, a missing profile, an invalid name and a load with no name,
        // each checked by its chat line.
        String out = run("/kmo profile load Alpha", "wait 0.5", "/kmo profile load Nope", "wait 0.5",
            "/kmo profile save bad/name", "wait 0.5", "/kmo profile load", "wait 0.1");
        // Alpha's renderDistance:8 replaced the 30 written after the save.
        assertEquals("renderDistance:8\n", Files.readString(game().resolve("options.txt")));
        assertTrue(out.contains("[chat] Profile Alpha loaded"), out);
        assertTrue(out.contains("[chat] [Keep My Options] Profile does not exist: Nope"), out);
        assertTrue(out.contains("[chat] [Keep My Options] Save to profile failed"), out);
        assertTrue(out.contains("[chat] Unknown or incomplete command: kmo profile load"), out);
    }

    @Test
    void job13LastSaveLoadsTheMostRecentlySavedProfile() throws Exception {
        write(game().resolve("options.txt"), "renderDistance:8\n");
        run("/kmo profile save Older", "wait 0.5");
        write(game().resolve("options.txt"), "renderDistance:9\n");
        run("/kmo profile save Newer", "wait 0.5");
        write(game().resolve("options.txt"), "renderDistance:2\n");
        // A folder whose name is no valid profile name is passed over.
        write(global().resolve("profiles/My.Pack/options.txt"), "renderDistance:1\n");
        // Newer was saved after Older, so Last save loads it and brings renderDistance:9 rather
        // than the 2 in the game.
        String out = run("/kmo advanced on", "/kmo", "click Advanced settings", "click Last save", "wait 0.5");
        assertTrue(out.contains("[chat] Profile Newer loaded"), out);
        assertEquals("renderDistance:9\n", Files.readString(game().resolve("options.txt")));
    }

    @Test
    void job14ManageProfilesLoadsSetsDefaultFavouritesDeletesAndSorts() throws Exception {
        write(game().resolve("options.txt"), "renderDistance:8\n");
        // The profiles are saved as Beta, Alpha, Gamma, so creation order differs from A-Z order.
        run("/kmo profile save Beta", "wait 0.5", "/kmo profile save Alpha", "wait 0.5",
            "/kmo profile save Gamma", "wait 0.5");
        write(game().resolve("options.txt"), "renderDistance:2\n");
        // The numbered clicks pick rows and buttons on the manage screen, and 16 is clicked twice.
        // The assertions below show the result: Alpha loaded, Beta set as default and favourite,
        // and Gamma deleted.
        String out = run("/kmo advanced on", "/kmo", "click Advanced settings", "click Manage profiles",
            "click 3", "wait 0.5", "click 9", "click 10", "click 16", "click 16", "wait 0.5",
            "click Sort: A-Z", "click Sort: created", "click Sort: updated");
        assertTrue(out.contains("[chat] Profile Alpha loaded"), out);
        assertEquals("renderDistance:8\n", Files.readString(game().resolve("options.txt")));
        ProfileManager profiles = new ProfileManager(new GlobalStorage(global()));
        assertEquals("Beta", profiles.getDefaultProfile());
        assertTrue(out.contains("[chat] Profile Gamma deleted"), out);
        assertFalse(Files.exists(global().resolve("profiles/Gamma")));
        assertTrue(profiles.isFavorite("Beta"));
        // The favourite comes first once the sort reaches favourites.
        assertTrue(out.substring(out.lastIndexOf("Sort: favourites")).contains("[2] Beta"), out);
    }

    @Test
    void job15CompleteResetNeedsTwoClicksAndRemovesEverything() throws Exception {
        write(game().resolve("options.txt"), "renderDistance:8\n");
        run("/kmo profile save Alpha", "wait 0.5");
        // The reset runs only on the second click, once the label has changed. Afterwards profiles
        // is empty, the game's .bridelix_seen file is gone and advanced is false.
        String out = run("/kmo advanced on", "/kmo", "click Advanced settings", "click Complete reset",
            "click Click again to reset", "wait 0.5");
        assertTrue(out.contains("[chat] Keep My Options was reset"), out);
        assertEquals(0, count(global().resolve("profiles")));
        assertFalse(Files.exists(game().resolve(".bridelix_seen")));
        assertTrue(settingsFile().contains("\"advanced\":false"));
    }

    @Test
    void job16APackTurnedOffForThisVersionIsNotImportedUntilTurnedOnAgain() throws Exception {
        write(global().resolve("vanilla/options.txt"), "resourcePacks:[\"file/Pack\"]\n");
        write(global().resolve("resource_packs/Pack/pack.mcmeta"), "{\"pack\":{\"pack_format\":34}}");
        settings("\"resourcePacks\":true,\"advanced\":true");
        // The per-version toggle starts ON and one click turns it OFF, so the load skips Pack even
        // though its format 34 is one that job21 accepts.
        String out = run("key K", "click Advanced settings", "click Resource pack manager",
            "click Load for 1.21.1: ON", "/kmo load", "wait 0.5");
        assertTrue(out.contains("[1] Load for 1.21.1: OFF"), out);
        assertTrue(out.contains("[chat] Resource packs skipped (not selected or incompatible): Pack"), out);
        assertFalse(Files.exists(game().resolve("resourcepacks/Pack")));
        // A second round turns the toggle back ON, and the next load imports the pack.
        run("key K", "click Advanced settings", "click Resource pack manager",
            "click Load for 1.21.1: OFF", "/kmo load", "wait 0.5");
        assertTrue(Files.isRegularFile(game().resolve("resourcepacks/Pack/pack.mcmeta")));
    }

    @Test
    void job17BackupsArePrunedAndOneIsRestoredAfterTwoClicks() throws Exception {
        write(global().resolve("vanilla/options.txt"), "renderDistance:16\n");
        write(game().resolve("options.txt"), "renderDistance:8\n");
        settings("\"maxBackups\":2,\"advanced\":true");
        // Three saves with maxBackups at 2 leave two backups.
        run("/kmo save", "wait 0.5", "/kmo save", "wait 0.5", "/kmo save", "wait 0.5");
        assertEquals(2, count(global().resolve("backups")));
        run("/kmo profile save P", "wait 0.5", "/kmo profile save P", "wait 0.5");
        // After the profile saves, the newest backup is of kind PROFILE.
        assertEquals(BackupManager.Kind.PROFILE, new ConfigManager(global(), game()).listBackups().get(0).kind());
        // The saves copied renderDistance:8 into the global file, so 16 is written again to make
        // the load change the game.
        write(global().resolve("vanilla/options.txt"), "renderDistance:16\n");
        run("/kmo load", "wait 0.5");
        assertEquals("renderDistance:16\n", Files.readString(game().resolve("options.txt")));
        // Row 1 is clicked twice to confirm. The game's options go back to renderDistance:8, the
        // value they held before the load.
        String out = run("key K", "click Advanced settings", "click Backups", "click 1", "click 1", "wait 0.5");
        assertTrue(out.contains("[1] Restore default from"), out);
        assertTrue(out.contains("text \"Backup restored\""), out);
        assertEquals("renderDistance:8\n", Files.readString(game().resolve("options.txt")));
        // Options are reread after the confirm prompt, so the restore takes effect in the running
        // client.
        assertTrue(out.lastIndexOf("Options loaded from options.txt") > out.indexOf("Click again to restore"), out);
    }

    @Test
    void job21CompatibleSelectedPacksArriveWhileMissingAndIncompatibleOnesAreReported() throws Exception {
        // Good (format 34) is imported, Old (format 15) is skipped, and Gone.zip has no folder at
        // all.
        write(global().resolve("vanilla/options.txt"),
            "resourcePacks:[\"vanilla\",\"file/Good\",\"file/Old\",\"file/Gone.zip\"]\n");
        write(global().resolve("resource_packs/Good/pack.mcmeta"), "{\"pack\":{\"pack_format\":34}}");
        write(global().resolve("resource_packs/Old/pack.mcmeta"), "{\"pack\":{\"pack_format\":15}}");
        settings("\"resourcePacks\":true");
        String out = run("/kmo load", "wait 0.5");
        assertTrue(out.contains("[chat] Resource packs skipped (not selected or incompatible): Old"), out);
        // Old appears in both lines: it was skipped at import, so it is absent from resourcepacks,
        // and the options filter then drops it as missing too.
        assertTrue(out.contains("[chat] Missing resource packs left out: Old, Gone.zip"), out);
        assertTrue(Files.isDirectory(game().resolve("resourcepacks/Good")));
        assertFalse(Files.exists(game().resolve("resourcepacks/Old")));
        // Only the missing entries are removed, so vanilla and Good keep their order.
        assertTrue(Files.readString(game().resolve("options.txt")).contains("resourcePacks:[\"vanilla\",\"file/Good\"]\n"));
    }

    @Test
    void job22ProfilesUnderAVersionFolderAreMigratedUp() throws Exception {
        write(global().resolve("profiles/1.21.1/Legacy/options.txt"), "renderDistance:3\n");
        // The profile in the version subfolder loads after being copied up.
        String out = run("/kmo profile load Legacy", "wait 0.5");
        assertTrue(out.contains("Migrated profile: Legacy from 1.21.1"), out);
        assertEquals("renderDistance:3\n", Files.readString(game().resolve("options.txt")));
        // The original under 1.21.1 stays in place; only a copy is moved up.
        assertTrue(Files.isRegularFile(global().resolve("profiles/1.21.1/Legacy/options.txt")));
        // The two ✖ clicks delete the migrated profile, and the following empty run is the next
        // start, which must not copy it back.
        run("/kmo advanced on", "key K", "click Advanced settings", "click Manage profiles", "click ✖", "click ✖", "wait 0.5");
        // The next start does not migrate the deleted profile back.
        run("wait 0.2");
        assertFalse(Files.exists(global().resolve("profiles/Legacy")));
    }

    @Test
    void job23DiagnosticLinesAppearOnlyInDebugMode() throws Exception {
        write(game().resolve("options.txt"), "renderDistance:3\n");
        // With debug off, a save prints no diagnostic lines; turning it on through
        // mod_settings.json makes the save print its timing line.
        assertFalse(run("/kmo save", "wait 0.5").contains("[diagnostic]"));
        settings("\"debugMode\":true");
        assertTrue(run("/kmo save", "wait 0.5").contains("[diagnostic] save-default completed in"));
    }
}
