/*
 * Looks up the pack format number for a Minecraft version string from a fixed table filled once
 * when the class loads. Lookups trim the input and drop everything from the first hyphen, so "
 * 1.21.1-rc1 " finds the 1.21.1 entry (34). Unknown versions give an empty result, or an
 * IllegalArgumentException through requireFormat.
 */
package com.bridelix;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.OptionalInt;

public final class PackFormatRegistry {

    /**
     * This field must stay declared above the static block that fills it when the class loads. A
     * version registered twice keeps its last format.
     */
    private static final Map<String, Integer> FORMATS = new LinkedHashMap<>();

    static {
        register(15, "1.20", "1.20.1");
        register(18, "1.20.2");
        register(22, "1.20.3", "1.20.4");
        register(32, "1.20.5", "1.20.6");
        register(34, "1.21", "1.21.1");
        register(42, "1.21.2", "1.21.3");
        register(46, "1.21.4");
        register(55, "1.21.5");
        register(63, "1.21.6");
        register(64, "1.21.7", "1.21.8");
        register(69, "1.21.9", "1.21.10");
        register(75, "1.21.11");
        register(84, "26.1", "26.1.1", "26.1.2");
        register(88, "26.2");
    }

    private PackFormatRegistry() {
        throw new UnsupportedOperationException("Utility class");
    }

    public static OptionalInt formatFor(String minecraftVersion) {
        if (minecraftVersion == null) {
            return OptionalInt.empty();
        }
        Integer value = FORMATS.get(normalize(minecraftVersion));
        return value == null ? OptionalInt.empty() : OptionalInt.of(value);
    }

    public static int requireFormat(String minecraftVersion) {
        return formatFor(minecraftVersion)
                .orElseThrow(() -> new IllegalArgumentException("Unsupported Minecraft version: " + minecraftVersion));
    }

    /**
     * Map.copyOf gives an unmodifiable copy whose iteration order is not the registration order.
     */
    public static Map<String, Integer> supportedVersions() {
        return Map.copyOf(FORMATS);
    }

    private static void register(int format, String... versions) {
        for (String version : versions) {
            FORMATS.put(version, format);
        }
    }

    private static String normalize(String version) {
        String normalized = version.trim();
        int separator = normalized.indexOf('-');
        return separator > 0 ? normalized.substring(0, separator) : normalized;
    }
}
