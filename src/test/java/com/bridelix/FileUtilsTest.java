/*
 * Checks the path and tree helpers of FileUtils on real files in a temporary folder. Each test
 * builds a small tree with the file helper, calls one or two FileUtils methods, and then asserts
 * on what is left on disk or on which calls throw IOException.
 */
package com.bridelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FileUtils: safe paths, links, atomic writes, tree replacement and overlay. */
class FileUtilsTest {
    @TempDir
    Path dir;

    /**
     * Creates the parent folders first and returns the path that Files.writeString hands back,
     * which is the written file, so the link test can use it as a target.
     */
    private Path file(String relative, String content) throws IOException {
        Path path = dir.resolve(relative);
        Files.createDirectories(path.getParent());
        return Files.writeString(path, content);
    }

    @Test
    void safeResolveKeepsPathsInsideTheRoot() throws Exception {
        // A dot segment is normalized away. A relative path that climbs above the root throws, and
        // so does an absolute path, even one inside dir.
        assertEquals(dir.resolve("a/b.txt"), FileUtils.safeResolve(dir, "a/./b.txt"));
        assertThrows(IOException.class, () -> FileUtils.safeResolve(dir.resolve("a"), "x/../../b"));
        assertThrows(IOException.class, () -> FileUtils.safeResolve(dir, dir.resolve("b").toString()));
    }

    @Test
    void linksAreNeverCopiedOrCompared() throws Exception {
        Path target = file("target.txt", "t");
        Path link = Files.createSymbolicLink(Files.createDirectories(dir.resolve("src")).resolve("link"), target);
        // A symbolic link inside src makes copyFile, copyTree and contentEquals throw. Even
        // comparing src with itself fails, so the link is found before any comparison.
        assertThrows(IOException.class, () -> FileUtils.copyFile(link, dir.resolve("copy")));
        assertThrows(IOException.class, () -> FileUtils.copyTree(dir.resolve("src"), dir.resolve("dst")));
        assertThrows(IOException.class, () -> FileUtils.contentEquals(dir.resolve("src"), dir.resolve("src")));
        // deleteTree removes src without following the link, so target.txt outside it survives.
        FileUtils.deleteTree(dir.resolve("src"));
        assertTrue(Files.isRegularFile(target));
    }

    @Test
    void atomicWriteReplacesTheFileAndLeavesNoTemporaryBehind() throws Exception {
        Path target = file("out/options.txt", "old");
        FileUtils.atomicWriteString(target, "new");
        assertEquals("new", Files.readString(target));
        try (var entries = Files.list(target.getParent())) {
            // The folder held only options.txt before the write, so a count of 1 shows that no
            // temporary file remains beside it.
            assertEquals(1, entries.count());
        }
    }

    /**
     * The same source goes into two targets. Replace makes the target equal to the source and
     * drops stale.txt; overlay writes a.txt over but keeps own.txt, so the overlaid tree still
     * differs from the source.
     */
    @Test
    void replaceDropsStaleFilesWhileOverlayKeepsThem() throws Exception {
        file("source/a.txt", "a2");
        file("replaced/a.txt", "a1");
        file("replaced/stale.txt", "s");
        file("overlaid/a.txt", "a1");
        file("overlaid/own.txt", "o");
        // The filter takes root, path and attributes and accepts every entry here.
        FileUtils.replaceTreeAtomically(dir.resolve("source"), dir.resolve("replaced"), (root, path, attributes) -> true);
        FileUtils.overlayTreeAtomically(dir.resolve("source"), dir.resolve("overlaid"), (root, path, attributes) -> true);
        assertTrue(FileUtils.contentEquals(dir.resolve("source"), dir.resolve("replaced")));
        assertEquals("a2", Files.readString(dir.resolve("overlaid/a.txt")));
        assertEquals("o", Files.readString(dir.resolve("overlaid/own.txt")));
        assertFalse(FileUtils.contentEquals(dir.resolve("source"), dir.resolve("overlaid")));
    }
}
