package com.bridelix;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.OptionalInt;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Checks a resource pack, a folder or a zip file with pack.mcmeta at its root, against the pack
 * format that PackFormatRegistry gives a Minecraft version.
 */
public final class ResourcePackCompat {

    public enum Status {
        COMPATIBLE,
        INCOMPATIBLE,
        MISSING_METADATA,
        UNREADABLE_METADATA,
        UNKNOWN_VERSION
    }

    public record Result(Status status, String reason) {}

    private ResourcePackCompat() {
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * Compatible when pack_format equals the version's format, or when supported_formats (a
     * number, [min, max] or {"min_inclusive", "max_inclusive"}) covers it. A bad pack never throws.
     */
    public static Result check(Path pack, String minecraftVersion) {
        OptionalInt expected = PackFormatRegistry.formatFor(minecraftVersion);
        if (expected.isEmpty()) {
            return new Result(Status.UNKNOWN_VERSION, "Minecraft " + minecraftVersion + " has no known pack format");
        }
        int wanted = expected.getAsInt();
        try {
            String metadata = readMetadata(pack);
            if (metadata == null) {
                return new Result(Status.MISSING_METADATA, "pack.mcmeta is missing");
            }
            JsonObject info = JsonParser.parseString(metadata).getAsJsonObject().getAsJsonObject("pack");
            int format = info.get("pack_format").getAsInt();
            if (format == wanted || covers(info.get("supported_formats"), wanted)) {
                return new Result(Status.COMPATIBLE, "pack format " + format);
            }
            return new Result(Status.INCOMPATIBLE,
                "pack format " + format + ", Minecraft " + minecraftVersion + " uses " + wanted);
        } catch (IOException | RuntimeException e) {
            return new Result(Status.UNREADABLE_METADATA, "pack.mcmeta is unreadable: " + e.getMessage());
        }
    }

    /**
     * A folder holds pack.mcmeta as a file; any other regular file is read as a zip. Returns null
     * when there is no pack.mcmeta.
     */
    private static String readMetadata(Path pack) throws IOException {
        if (Files.isDirectory(pack)) {
            Path metadata = pack.resolve("pack.mcmeta");
            return Files.isRegularFile(metadata) ? Files.readString(metadata) : null;
        }
        if (!Files.isRegularFile(pack)) {
            return null;
        }
        try (ZipFile zip = new ZipFile(pack.toFile())) {
            ZipEntry entry = zip.getEntry("pack.mcmeta");
            return entry == null ? null : new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static boolean covers(JsonElement supported, int format) {
        if (supported == null || supported.isJsonNull()) {
            return false;
        }
        if (supported.isJsonPrimitive()) {
            return supported.getAsInt() == format;
        }
        if (supported.isJsonArray()) {
            return supported.getAsJsonArray().get(0).getAsInt() <= format
                && format <= supported.getAsJsonArray().get(1).getAsInt();
        }
        JsonObject range = supported.getAsJsonObject();
        return range.get("min_inclusive").getAsInt() <= format && format <= range.get("max_inclusive").getAsInt();
    }
}
