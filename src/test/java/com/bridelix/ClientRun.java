package com.bridelix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/**
 * Base of the job tests: starts the stand-in client as the README does, in this JVM, with user.home
 * at the test's home and its game directory; the lines are the typed input, and what the client
 * prints (screens, chat, log) comes back.
 */
abstract class ClientRun {
    @TempDir
    Path dir;

    Path home() {
        return dir.resolve("home");
    }

    Path game() {
        return dir.resolve("game");
    }

    Path global() {
        return home().resolve(".minecraft/keep_my_options_global");
    }

    String run(String... lines) throws Exception {
        return runIn(game(), lines);
    }

    String runIn(Path gameDir, String... lines) throws Exception {
        String previousHome = System.getProperty("user.home");
        PrintStream previousOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setProperty("user.home", home().toString());
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            byte[] input = (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8);
            Launcher.run(new String[] {"--gameDir", gameDir.toString()}, new ByteArrayInputStream(input));
        } finally {
            System.setOut(previousOut);
            System.setProperty("user.home", previousHome);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Writes mod_settings.json with the given JSON members; the others keep their defaults. */
    void settings(String members) throws IOException {
        write(global().resolve(ModSettings.FILE_NAME), "{" + members + "}");
    }

    static void write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }
}
