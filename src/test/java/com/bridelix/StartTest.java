package com.bridelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The start: jobs 1 to 5, 19 and 20 of shared/jobs.md, each through the stand-in client. */
class StartTest extends ClientRun {
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void job1LoadsTheModWithItsMixinsKeyAndCommands() throws Exception {
        String out = run("click Options...", "key K", "esc", "/keepmyoption", "esc", "/kmo");
        assertTrue(out.contains("Keep My Options NeoForge client initialization started."), out);
        // OptionsScreenMixin's K button stands right of Online... on the woven stand-in screen.
        assertTrue(out.contains("[4] K  (372,28 20x20)"), out);
        assertEquals(3, count(out, "== screen BrideLixScreen"), out);
    }

    @Test
    void job2FirstStartExportsOptionsConfigAndPacks() throws Exception {
        write(game().resolve("options.txt"), "lang:en_us\nresourcePacks:[\"vanilla\",\"file/Pack\"]\n");
        write(game().resolve("config/mod.toml"), "a=1\n");
        write(game().resolve("resourcepacks/Pack/pack.mcmeta"), "{}");
        settings("\"resourcePacks\":true");
        String out = run("wait 0.5");
        assertTrue(out.contains("Initial export to global storage completed."), out);
        assertEquals("lang:en_us\nresourcePacks:[\"vanilla\",\"file/Pack\"]\n\n",
            Files.readString(global().resolve("vanilla/options.txt")));
        assertTrue(Files.isRegularFile(global().resolve("mods_config/mod.toml")));
        assertTrue(Files.isRegularFile(global().resolve("resource_packs/Pack/pack.mcmeta")));
        assertTrue(Files.isRegularFile(game().resolve(".bridelix_seen")));
        assertFalse(run("wait 0.5").contains("Initial export"));
    }

    @Test
    void job3AutoLoadMergesBeforeTheFirstTickAndSkipsWhenNothingChanges() throws Exception {
        write(global().resolve("vanilla/options.txt"), "renderDistance:16\nlang:en_us\n");
        settings("\"autoLoad\":true");
        write(game().resolve("options.txt"), "renderDistance:4\nlang:en_us\nlocal:1\n");
        write(game().resolve(".bridelix_seen"), "1");
        String out = run("wait 0.5");
        assertTrue(out.indexOf("Auto-Load on startup completed.") < out.indexOf("== screen TitleScreen"), out);
        assertEquals("renderDistance:16\nlang:en_us\nlocal:1\n", Files.readString(game().resolve("options.txt")));
        // Read when the client starts, then again by the live apply of the first tick.
        assertEquals(2, count(out, "Options loaded from options.txt"), out);
        try (var backups = Files.list(global().resolve("backups"))) {
            assertEquals(1, backups.count());
        }
        assertTrue(run("wait 0.5").contains("Auto-Load skipped because the current settings are already identical."));
    }

    @Test
    void job4NewInstanceLoadsTheProfileChosenOnTheAdvancedScreen() throws Exception {
        Path first = dir.resolve("first");
        write(first.resolve("options.txt"), "renderDistance:8\n");
        runIn(first, "/kmo profile save PvP", "wait 0.5");
        write(first.resolve("options.txt"), "renderDistance:20\n");
        runIn(first, "/kmo profile save Build", "wait 0.5", "/kmo config", "click Advanced",
            "click Auto-load a profile on a new instance: No", "click Save & Quit", "/kmo advanced on", "/kmo",
            "click Advanced settings", "click Auto-load profile", "click Build", "wait 0.5");
        assertTrue(Files.readString(global().resolve(ModSettings.FILE_NAME))
            .contains("\"autoLoadProfileName\": \"Build\""));
        write(game().resolve("options.txt"), "renderDistance:2\n");
        assertTrue(run("wait 0.5").contains("Load from profile 'Build' completed."));
        assertEquals("renderDistance:20\n", Files.readString(game().resolve("options.txt")));
    }

    @Test
    void job4AMissingProfileFallsBackToTheGlobalOptions() throws Exception {
        write(global().resolve("vanilla/options.txt"), "renderDistance:16\n");
        settings("\"autoLoad\":true,\"autoLoadOnNewInstance\":true,\"autoLoadProfileName\":\"Gone\"");
        write(game().resolve("options.txt"), "renderDistance:4\n");
        run("wait 0.5");
        assertEquals("renderDistance:16\n", Files.readString(game().resolve("options.txt")));
    }

    @Test
    void job5OpensTheMainScreenThreeWaysAndReturnsToTheScreenBelow() throws Exception {
        String out = run("click Options...", "click K", "click Done", "key K", "esc", "/kmo", "click Done");
        String screens = String.join(",", out.lines().filter(line -> line.startsWith("== screen"))
            .map(line -> line.substring(10, line.indexOf(':'))).toList());
        assertEquals("TitleScreen,OptionsScreen,BrideLixScreen,OptionsScreen,BrideLixScreen,OptionsScreen,"
            + "BrideLixScreen,OptionsScreen", screens);
        // The Options screen below is rebuilt with its K button.
        assertEquals(4, count(out, "[4] K  (372,28 20x20)"), out);
    }

    @Test
    void job19FeedbackGoesToChatAndOverlayAndOnlyErrorsWhenNotificationsAreOff() throws Exception {
        write(game().resolve("options.txt"), "lang:en_us\n");
        String out = run("/kmo save", "wait 0.5");
        assertTrue(out.contains("[chat] Settings saved to the global storage"), out);
        assertTrue(out.contains("text \"Settings saved to the global storage\" at 105,192"), out);
        settings("\"notificationsEnabled\":false");
        out = run("/kmo save", "wait 0.5", "/kmo profile load Nope", "wait 0.5");
        assertFalse(out.contains("[chat] Settings saved"), out);
        assertTrue(out.contains("[chat] [Keep My Options] Profile does not exist: Nope"), out);
    }

    @Test
    void job20SmokeModeOpensTheMenuFromOptionsAndChecksTheLayout() throws Exception {
        System.setProperty("bridelix.smokeOpenMenu", "true");
        String out;
        try {
            out = run("wait 0.5");
        } finally {
            System.clearProperty("bridelix.smokeOpenMenu");
        }
        assertTrue(out.contains("K button layout smoke test passed at 372,28."), out);
        assertTrue(out.indexOf("Opening Keep My Options screen") < out.indexOf("== screen BrideLixScreen"), out);
        assertTrue(out.indexOf("Returned to the rebuilt Options screen") < out.lastIndexOf("== screen OptionsScreen"), out);
    }
}
