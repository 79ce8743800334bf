package com.bridelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.io.RandomAccessFile;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that save and load rest on: OptionFilter, OptionsMerger and ConfigExclusionPolicy. */
class OptionsRulesTest {
    @TempDir
    Path dir;

    @Test
    void filterKeepsOnlyActiveSectionsWithUnknownKeysUnderMisc() {
        String options = "# comment\nrenderDistance:12\nkey_key.hotbar.3:key.keyboard.3\nlang:de_de\nmodOption:1\n";
        assertEquals("# comment\nlang:de_de\n\n", OptionFilter.filter(options, Set.of("language")));
        assertEquals("# comment\nkey_key.hotbar.3:key.keyboard.3\nmodOption:1\n\n",
            OptionFilter.filter(options, Set.of("keybinds", "misc")));
        assertEquals("", OptionFilter.filter("  ", Set.of("misc")));
    }

    @Test
    void mergeRewritesActiveSectionsInPlaceThroughAliasesAndAppendsOnlyKnownKeys() {
        OptionsMerger.MergeResult result = OptionsMerger.merge(
            "renderDistance:10\nfov:0.5\nlang:de_de\nchatScale:0.5\nmodOption:1\n",
            "viewDistance:4\nlang:en_us\n# mine\nfov:0.0\n",
            Set.of("graphics", "language", "chat", "misc"));
        assertEquals("viewDistance:10\nlang:de_de\n# mine\nfov:0.5\nchatScale:0.5\n", result.content());
        assertEquals(4, result.appliedOptions());
        assertEquals(1, result.skippedOptions());
        // Inactive sections keep the local value.
        assertEquals("lang:en_us\n", OptionsMerger.merge("lang:de_de\n", "lang:en_us\n", Set.of("graphics")).content());
    }

    @Test
    void mergeRejectsBadValuesAndDoesNotAddAnAliasTwice() {
        OptionsMerger.MergeResult result = OptionsMerger.merge(
            "enableVsync:maybe\nmaxFps:-1\nrenderDistance:2000000\nfullscreen:TRUE\nviewDistance:7\n",
            "enableVsync:true\nmaxFps:60\nrenderDistance:8\n", Set.of("graphics"));
        assertEquals("enableVsync:true\nmaxFps:60\nrenderDistance:8\nfullscreen:TRUE\n", result.content());
        assertEquals(4, result.skippedOptions());
    }

    @Test
    void configPolicyLeavesOutRuntimeSensitiveAndOversizedFiles() throws Exception {
        ConfigExclusionPolicy policy = new ConfigExclusionPolicy();
        Path root = dir.resolve("config");
        Files.createDirectories(root.resolve("Logs"));
        for (String name : new String[] {"mod.toml", "Logs/latest.txt", "session.lock", "my_secret.cfg",
            "run.PID", "big.json"}) {
            Files.writeString(root.resolve(name), "x");
        }
        try (RandomAccessFile big = new RandomAccessFile(root.resolve("big.json").toFile(), "rw")) {
            big.setLength(64L * 1024 * 1024 + 1);
        }
        assertTrue(include(policy, root, root));
        assertTrue(include(policy, root, root.resolve("mod.toml")));
        for (String name : new String[] {"Logs", "Logs/latest.txt", "session.lock", "my_secret.cfg", "run.PID", "big.json"}) {
            assertFalse(include(policy, root, root.resolve(name)), name);
        }
    }

    private static boolean include(ConfigExclusionPolicy policy, Path root, Path path) throws Exception {
        return policy.include(root, path, Files.readAttributes(path, BasicFileAttributes.class));
    }
}
