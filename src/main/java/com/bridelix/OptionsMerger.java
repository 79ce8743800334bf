/*
 * Merges an incoming options text into an existing one while keeping the existing file's layout,
 * comments and unrelated lines. Both texts are parsed into Documents. The existing lines are
 * walked in order, and each key in an active section takes the incoming value found directly or
 * through an alias group, if that value passes the per-key checks. Incoming entries left unused
 * are then appended when their section is active, their key is known and neither the key nor an
 * alias is already present.
 */
package com.bridelix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class OptionsMerger {

    /**
     * appliedOptions counts replaced plus appended entries. skippedOptions counts replacements
     * rejected by the value checks and unused incoming entries that were not appended. A repeated
     * incoming line whose key was already used for a replacement counts as neither.
     */
    public record MergeResult(String content, int appliedOptions, int skippedOptions) {}

    private OptionsMerger() {
        throw new UnsupportedOperationException("Utility class");
    }

    private static final List<List<String>> ALIAS_GROUPS = List.of(
            List.of("renderDistance", "viewDistance"),
            List.of("enableVsync", "vsync"),
            List.of("fullscreen", "fullScreen"),
            List.of("graphicsMode", "fancyGraphics"),
            List.of("lang", "language")
    );

    private static final Set<String> BOOLEAN_KEYS = Set.of(
            "enableVsync", "vsync", "fullscreen", "fullScreen", "forceUnicodeFont",
            "chatLinks", "chatLinksPrompt", "autoSuggestions", "showSubtitles",
            "entityShadows", "hudHidden", "reducedDebugInfo", "narratorHotkey");

    private static final Set<String> NON_NEGATIVE_INTEGER_KEYS = Set.of(
            "renderDistance", "viewDistance", "simulationDistance", "maxFps",
            "mipmapLevels", "overrideWidth", "overrideHeight", "biomeBlendRadius");

    public static MergeResult merge(String incoming, String existing, Set<String> activeSections) {
        Document source = Document.parse(incoming);
        Document target = Document.parse(existing);
        Map<String, Entry> sourceByKey = new LinkedHashMap<>(source.byKey);
        Set<String> consumedSourceKeys = new HashSet<>();
        List<String> output = new ArrayList<>();
        int applied = 0;
        int skipped = 0;

        for (Line line : target.lines) {
            if (!(line instanceof Entry targetEntry)) {
                output.add(line.raw());
                continue;
            }

            String section = OptionFilter.sectionOf(targetEntry.key());
            if (!activeSections.contains(section)) {
                output.add(line.raw());
                continue;
            }

            // Example: existing viewDistance:8 and incoming renderDistance:12 give no direct
            // match, so the renderDistance/viewDistance group supplies renderDistance and the line
            // becomes viewDistance:12.
            Entry replacement = findSourceEntry(targetEntry.key(), sourceByKey);
            if (replacement == null) {
                output.add(line.raw());
                continue;
            }
            // The key is marked before the value check, so a rejected incoming value is not
            // appended later either. The key recorded is the incoming one, which may be an alias
            // of the existing key.
            consumedSourceKeys.add(replacement.key());
            if (!isValidValue(targetEntry.key(), replacement.value())) {
                output.add(line.raw());
                skipped++;
                continue;
            }
            // The existing spelling of the key is kept, and the incoming value is copied exactly
            // as written after its first colon, spaces included.
            output.add(targetEntry.key() + ":" + replacement.value());
            applied++;
        }

        // Appended entries go before the kept trailing empty line, which the final newline below
        // puts back, so no blank line lands inside the file.
        if (!output.isEmpty() && output.get(output.size() - 1).isEmpty()) {
            output.remove(output.size() - 1);
        }
        for (Entry sourceEntry : source.entriesInOrder) {
            if (consumedSourceKeys.contains(sourceEntry.key())) {
                continue;
            }
            String section = OptionFilter.sectionOf(sourceEntry.key());
            if (!activeSections.contains(section) || !OptionFilter.isKnownKey(sourceEntry.key())) {
                skipped++;
                continue;
            }
            // The alias check stops renderDistance being added when the file already holds
            // viewDistance, or it was just appended, which would give the same option twice.
            if (target.containsKeyOrAlias(sourceEntry.key()) || !isValidValue(sourceEntry.key(), sourceEntry.value())) {
                skipped++;
                continue;
            }
            output.add(sourceEntry.raw());
            // Recorded, so a later alias or repeat of this key is not appended as well.
            target.byKey.putIfAbsent(sourceEntry.key(), sourceEntry);
            applied++;
        }

        String merged = String.join("\n", output);
        // A newline is added at the end unless the text is empty.
        if (!merged.isEmpty() && !merged.endsWith("\n")) {
            merged += "\n";
        }
        return new MergeResult(merged, applied, skipped);
    }

    /**
     * Returns the entry for the key itself first. Otherwise it returns the first member of the
     * key's alias group found in the incoming map, or null. For an existing vsync line, an
     * incoming vsync wins over enableVsync because the direct lookup runs first.
     */
    private static Entry findSourceEntry(String targetKey, Map<String, Entry> source) {
        Entry direct = source.get(targetKey);
        if (direct != null) {
            return direct;
        }
        for (List<String> aliases : ALIAS_GROUPS) {
            if (!aliases.contains(targetKey)) {
                continue;
            }
            for (String alias : aliases) {
                Entry candidate = source.get(alias);
                if (candidate != null) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Any key is rejected for null, more than 1,048,576 characters or a NUL character. Boolean
     * keys accept only true or false, in any letter case. Integer keys go through
     * Integer.parseInt, so " 12" and "1.5" fail to parse and "-1" parses but is below zero. Other
     * keys accept any value.
     */
    private static boolean isValidValue(String key, String value) {
        if (value == null || value.length() > 1_048_576 || value.indexOf('\0') >= 0) {
            return false;
        }
        if (BOOLEAN_KEYS.contains(key)) {
            return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
        }
        if (NON_NEGATIVE_INTEGER_KEYS.contains(key)) {
            try {
                int parsed = Integer.parseInt(value);
                return parsed >= 0 && parsed <= 1_000_000;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    private sealed interface Line permits RawLine, Entry {
        String raw();
    }

    private record RawLine(String raw) implements Line {}

    private record Entry(String key, String value, String raw) implements Line {}

    /**
     * lines keeps every line in order for rewriting. byKey keeps the first entry per key for
     * lookups. entriesInOrder keeps all entries, duplicates too, for the append pass.
     */
    private static final class Document {
        private final List<Line> lines = new ArrayList<>();
        private final Map<String, Entry> byKey = new HashMap<>();
        private final List<Entry> entriesInOrder = new ArrayList<>();

        static Document parse(String content) {
            Document document = new Document();
            if (content == null || content.isEmpty()) {
                return document;
            }
            // \R splits on any line break, including \r\n. The -1 limit keeps trailing empty
            // strings, so text ending in a newline yields a final empty line, which merge drops
            // before appending.
            for (String raw : content.split("\\R", -1)) {
                if (raw.isBlank() || raw.startsWith("#")) {
                    document.lines.add(new RawLine(raw));
                    continue;
                }
                int delimiter = raw.indexOf(':');
                if (delimiter <= 0) {
                    document.lines.add(new RawLine(raw));
                    continue;
                }
                // Only the first colon splits, so a value may itself contain colons; key:a:b gives
                // the value a:b. A line with no colon or a leading colon stays plain text above.
                Entry entry = new Entry(raw.substring(0, delimiter), raw.substring(delimiter + 1), raw);
                document.lines.add(entry);
                document.byKey.putIfAbsent(entry.key(), entry);
                document.entriesInOrder.add(entry);
            }
            return document;
        }

        boolean containsKeyOrAlias(String key) {
            if (byKey.containsKey(key)) {
                return true;
            }
            for (List<String> aliases : ALIAS_GROUPS) {
                if (aliases.contains(key)) {
                    for (String alias : aliases) {
                        if (byKey.containsKey(alias)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }
}
