package com.bridelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ProfileManager: names, default, favourites, timestamps and migration. */
class ProfileManagerTest {
    @TempDir
    Path dir;

    private ProfileManager profiles() {
        return new ProfileManager(new GlobalStorage(dir));
    }

    private void profile(String folder) throws Exception {
        ClientRun.write(dir.resolve("profiles").resolve(folder).resolve("options.txt"), "fov:0.0\n");
    }

    @Test
    void namesAreCheckedAndSpacesBecomeUnderscores() {
        assertEquals(dir.resolve("profiles/My_Pack"), profiles().profileDir("My  Pack"));
        for (String bad : new String[] {"bad/name", "a.b", " ", "x".repeat(65)}) {
            assertThrows(IllegalArgumentException.class, () -> profiles().profileDir(bad), bad);
        }
        assertFalse(profiles().exists("1.21"));
    }

    @Test
    void theDefaultMustExistAndFavouritesTogglePersistently() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> profiles().setDefaultProfile("Alpha"));
        profile("Alpha");
        profiles().setDefaultProfile("Alpha");
        profiles().toggleFavorite("Alpha");
        assertEquals("Alpha", profiles().getDefaultProfile());
        assertTrue(profiles().isFavorite("Alpha"));
        profiles().toggleFavorite("Alpha");
        assertFalse(profiles().isFavorite("Alpha"));
        profiles().deleteProfile("Alpha");
        assertNull(profiles().getDefaultProfile());
    }

    @Test
    void savingKeepsTheCreationTimeAndMovesTheUpdateTime() throws Exception {
        profile("Alpha");
        profile("Beta");
        ProfileManager profiles = profiles();
        profiles.markProfileSaved("Alpha");
        long created = profiles.profileCreatedAt("Alpha");
        long updated = profiles.profileUpdatedAt("Alpha");
        Thread.sleep(5);
        profiles.markProfileSaved("Beta");
        profiles.markProfileSaved("Alpha");
        assertEquals(created, profiles().profileCreatedAt("Alpha"));
        assertTrue(profiles().profileUpdatedAt("Alpha") > updated);
        assertEquals("Alpha", profiles().lastSavedProfile().name());
    }

    @Test
    void migrationCopiesVersionFoldersUpWithoutOverwriting() throws Exception {
        profile("1.21.1/Old");
        profile("1.21.1/Kept");
        ClientRun.write(dir.resolve("profiles/Kept/options.txt"), "mine\n");
        profiles();
        assertTrue(profiles().exists("Old"));
        assertEquals("mine\n", Files.readString(dir.resolve("profiles/Kept/options.txt")));
    }
}
