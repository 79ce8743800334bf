package com.bridelix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and filters the {@code resourcePacks:[...]} line of options.txt, whose value is a JSON
 * array of pack ids such as {@code ["vanilla","file/My Pack.zip"]}.
 */
public final class ResourcePackFilter {
    private static final Pattern PACKS_LINE = Pattern.compile("^resourcePacks:(.*)$", Pattern.MULTILINE);
    /**
     * Compact and without HTML escaping, the way the game writes the line.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public record Result(String filteredContent, List<String> missingPacks) {}

    private ResourcePackFilter() {
        throw new UnsupportedOperationException("Utility class");
    }

    /** The ids in order; none without the line or when its value is not a JSON array. */
    public static List<String> readPackIds(String optionsContent) {
        Matcher line = PACKS_LINE.matcher(optionsContent);
        return line.find() ? parseIds(line.group(1)) : List.of();
    }

    /**
     * Drops each file/NAME id whose resourcepacks/NAME is missing from the run directory; other ids
     * stay. With nothing missing the content comes back unchanged.
     */
    public static Result filterResourcePacks(String optionsContent, Path runDirectory) {
        Matcher line = PACKS_LINE.matcher(optionsContent);
        if (!line.find()) {
            return new Result(optionsContent, List.of());
        }
        Path packsDirectory = runDirectory.resolve("resourcepacks");
        JsonArray kept = new JsonArray();
        List<String> missing = new ArrayList<>();
        for (String id : parseIds(line.group(1))) {
            String name = id.startsWith("file/") ? id.substring("file/".length()) : null;
            if (name != null && !Files.exists(packsDirectory.resolve(name))) {
                missing.add(name);
            } else {
                kept.add(id);
            }
        }
        if (missing.isEmpty()) {
            return new Result(optionsContent, List.of());
        }
        String filtered = optionsContent.substring(0, line.start()) + "resourcePacks:" + GSON.toJson(kept)
            + optionsContent.substring(line.end());
        return new Result(filtered, missing);
    }

    private static List<String> parseIds(String value) {
        List<String> ids = new ArrayList<>();
        try {
            for (JsonElement id : JsonParser.parseString(value).getAsJsonArray()) {
                ids.add(id.getAsString());
            }
        } catch (RuntimeException e) {
            Logger.get().warn("Unreadable resourcePacks line in options.txt: {}", value);
            return List.of();
        }
        return ids;
    }
}
