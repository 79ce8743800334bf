/*
 * Manages named option profiles stored as folders under the profiles directory, along with one
 * shared metadata file. The constructor loads the metadata and then copies profiles out of
 * version-named folders. Afterwards each change validates the name, updates the in-memory maps and
 * calls save, which writes the whole state again. A profile exists only when its folder, found
 * from the sanitized name, holds a regular options.txt. Timestamps come from stored metadata and
 * fall back to file times on disk.
 */
package com.bridelix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Keeps per-profile metadata (default, favorites, icons, timestamps) in one JSON file and resolves
 * profile folders. Metadata is keyed by the name as given, icons by the folder's name; folders use
 * its sanitized form.
 */
public final class ProfileManager {

    /**
     * Resolved under the storage root, not under the profiles directory.
     */
    public static final String META_FILE = "profiles.json";

    public static final String DEFAULT_PROFILE_NAME = "Default";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final GlobalStorage globalStorage;

    private final Path metaFile;

    /**
     * May name a profile whose folder is gone; getDefaultProfile filters that case out on read.
     */
    private String defaultProfile;
    private Set<String> favorites;
    /**
     * Keys are sanitized names and values are icon ids. The timestamp maps below hold epoch
     * milliseconds keyed by the name as passed in.
     */
    private final Map<String, String> profileIcons = new HashMap<>();
    private final Map<String, Long> createdAt = new HashMap<>();
    private final Map<String, Long> updatedAt = new HashMap<>();
    private final String minecraftVersion;

    public record LastSavedProfile(String name, long savedAtMillis) {
    }

    /**
     * favorites must exist before load, which clears and refills it. metaFile is set first because
     * load reads it.
     */
    public ProfileManager(GlobalStorage globalStorage) {
        this.globalStorage = Objects.requireNonNull(globalStorage, "globalStorage");
        this.metaFile = globalStorage.root().resolve(META_FILE);
        this.minecraftVersion = resolveMinecraftVersion();
        this.favorites = new HashSet<>();
        load();
        migrateOldProfiles();
    }

    public Path profilesDir() {
        return globalStorage.profilesDir();
    }

    /**
     * Copies profiles from version-named subfolders such as 1.21.1/<name> up to <name>. Sources
     * stay in place until deleteProfile removes them, and an existing target is never overwritten.
     * Each failure is logged and the scan continues.
     */
    public void migrateOldProfiles() {
        Path profilesDir = globalStorage.profilesDir();
        if (!Files.isDirectory(profilesDir)) return;

        try (Stream<Path> entries = Files.list(profilesDir)) {
            entries.forEach(entry -> {
                if (!Files.isDirectory(entry)) return;
                String entryName = entry.getFileName().toString();
                
                // Check if it looks like a version only
                if (entryName.matches("\\d+\\.\\d+(\\.\\d+)?")) {
                    try (Stream<Path> subEntries = Files.list(entry)) {
                        subEntries.forEach(subEntry -> {
                            if (!Files.isDirectory(subEntry) || !Files.isRegularFile(subEntry.resolve("options.txt"))) {
                                return;
                            }
                            String profileName = subEntry.getFileName().toString();
                            Path targetDir = profilesDir.resolve(profileName);
                            if (!Files.exists(targetDir)) {
                                try {
                                    FileUtils.copyTree(subEntry, targetDir);
                                    Logger.get().info("Migrated profile: " + profileName + " from " + entryName);
                                } catch (IOException e) {
                                    Logger.get().warn("Failed to migrate profile: " + profileName, e);
                                }
                            }
                        });
                    } catch (IOException e) {
                        Logger.get().warn("Failed to migrate profiles from " + entryName, e);
                    }
                }
            });
        } catch (IOException e) {
            Logger.get().warn("Failed to scan for old profiles", e);
        }
    }

    /**
     * Validates before sanitizing, so "a b" and "a_b" both resolve to the a_b folder.
     */
    public Path profileDir(String name) {
        validateName(name);
        return profilesDir().resolve(sanitize(name));
    }

    /**
     * Never throws for a bad name; version-like or invalid names simply give false.
     */
    public boolean exists(String name) {
        if (isVersionNumber(name)) return false;
        try {
            validateName(name);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return Files.isDirectory(profileDir(name)) && Files.isRegularFile(profileDir(name).resolve("options.txt"));
    }

    /**
     * The stored name is kept while its folder is missing, so it is returned again once the
     * profile exists.
     */
    public String getDefaultProfile() {
        if (defaultProfile == null || defaultProfile.isBlank()) {
            return null;
        }
        try {
            if (!exists(defaultProfile)) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            defaultProfile = null;
            save();
            return null;
        }
        return defaultProfile;
    }

    /**
     * Throws IllegalArgumentException for an invalid or missing profile, and changes state only
     * after both checks pass.
     */
    public void setDefaultProfile(String name) {
        validateName(name);
        if (!exists(name)) {
            throw new IllegalArgumentException("Profile does not exist: " + name);
        }
        defaultProfile = name;
        save();
    }

    /**
     * Matches the name exactly as stored, without sanitizing.
     */
    public boolean isFavorite(String name) {
        if (name == null || name.isBlank()) return false;
        return favorites.contains(name);
    }

    public void toggleFavorite(String name) {
        validateName(name);
        if (favorites.contains(name)) {
            favorites.remove(name);
        } else {
            favorites.add(name);
        }
        save();
    }

    /**
     * Looks up by sanitized name. A missing entry gives CROWN, and an unknown stored id also ends
     * at CROWN through byId.
     */
    public ProfileIcon getIcon(String name) {
        if (name == null) return ProfileIcon.CROWN;
        String iconId = profileIcons.get(sanitize(name));
        return iconId != null ? ProfileIcon.byId(iconId) : ProfileIcon.CROWN;
    }

    /**
     * A null icon is stored as the CROWN id.
     */
    public void setIcon(String name, ProfileIcon icon) {
        validateName(name);
        profileIcons.put(sanitize(name), icon != null ? icon.id() : ProfileIcon.CROWN.id());
        save();
    }

    /**
     * If any deletion throws IOException, no metadata is changed. The failure is logged and
     * rethrown as ConfigOperationException.
     */
    public void deleteProfile(String name) {
        validateName(name);
        try {
            FileUtils.deleteTree(profileDir(name));
            // A profile migrated from a version folder loses its source too, so the next start
            // does not copy it back.
            try (Stream<Path> entries = Files.list(profilesDir())) {
                // Each version-named folder is checked for a copy under the sanitized name.
                for (Path entry : entries.filter(folder -> isVersionNumber(folder.getFileName().toString())).toList()) {
                    FileUtils.deleteTree(entry.resolve(sanitize(name)));
                }
            }
            if (name.equals(defaultProfile)) {
                defaultProfile = null;
            }
            favorites.remove(name);
            profileIcons.remove(name);
            createdAt.remove(name);
            updatedAt.remove(name);
            save();
            Logger.get().info("Deleted profile: " + name);
        } catch (IOException e) {
            Logger.get().error("Failed to delete profile: " + name, e);
            throw new ConfigManager.ConfigOperationException("Failed to delete profile", e);
        }
    }

    /**
     * A missing file leaves the current state as it is. Any failure, such as malformed JSON or a
     * non-object root, is logged, and maps refilled before it keep their new contents.
     * defaultProfile is replaced only by a present, non-blank value and is never cleared here.
     */
    public void load() {
        try {
            if (!Files.isRegularFile(metaFile)) {
                return;
            }
            String json = Files.readString(metaFile);
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (root.has("defaultProfile")) {
                String def = root.get("defaultProfile").getAsString();
                if (def != null && !def.isBlank()) {
                    defaultProfile = def;
                }
            }
            favorites.clear();
            if (root.has("favorites") && root.get("favorites").isJsonArray()) {
                JsonArray arr = root.getAsJsonArray("favorites");
                for (JsonElement el : arr) {
                    // Non-primitive entries are skipped, and a number is read in its string form.
                    if (el.isJsonPrimitive()) {
                        favorites.add(el.getAsString());
                    }
                }
            }
            profileIcons.clear();
            if (root.has("icons") && root.get("icons").isJsonObject()) {
                JsonObject iconsObj = root.getAsJsonObject("icons");
                for (Map.Entry<String, JsonElement> entry : iconsObj.entrySet()) {
                    if (entry.getValue().isJsonPrimitive()) {
                        profileIcons.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
            readTimestamps(root, "createdAt", createdAt);
            readTimestamps(root, "updatedAt", updatedAt);
        } catch (Exception e) {
            Logger.get().warn("Failed to load profile metadata", e);
        }
    }

    /**
     * Writes every field each time and leaves out defaultProfile when it is null. A write failure
     * is only logged, so callers keep their in-memory change while the file may still hold the
     * previous state.
     */
    public void save() {
        try {
            Files.createDirectories(metaFile.getParent());
            JsonObject root = new JsonObject();
            if (defaultProfile != null) {
                root.addProperty("defaultProfile", defaultProfile);
            }
            JsonArray favArr = new JsonArray();
            for (String f : favorites) {
                favArr.add(f);
            }
            root.add("favorites", favArr);
            JsonObject iconsObj = new JsonObject();
            for (Map.Entry<String, String> entry : profileIcons.entrySet()) {
                iconsObj.addProperty(entry.getKey(), entry.getValue());
            }
            root.add("icons", iconsObj);
            root.add("createdAt", writeTimestamps(createdAt));
            root.add("updatedAt", writeTimestamps(updatedAt));
            FileUtils.atomicWriteString(metaFile, GSON.toJson(root));
        } catch (IOException e) {
            Logger.get().error("Failed to save profile metadata", e);
        }
    }

    /**
     * createdAt is set only once: on the first save it takes the folder's creation time when that
     * is readable, else now. updatedAt always becomes now.
     */
    public void markProfileSaved(String name) {
        validateName(name);
        long now = System.currentTimeMillis();
        createdAt.putIfAbsent(name, profileTimestamp(name, true, now));
        updatedAt.put(name, now);
        save();
    }

    /**
     * Falls back to the folder's creation time, or to Long.MIN_VALUE when the folder is missing or
     * unreadable.
     */
    public long profileCreatedAt(String name) {
        validateName(name);
        return createdAt.getOrDefault(name, profileTimestamp(name, true, Long.MIN_VALUE));
    }

    /**
     * Falls back to the last-modified time of options.txt, or to Long.MIN_VALUE.
     */
    public long profileUpdatedAt(String name) {
        validateName(name);
        return updatedAt.getOrDefault(name, profileTimestamp(name, false, Long.MIN_VALUE));
    }

    /**
     * Takes the latest time from the stored updatedAt entries of existing profiles, then from
     * every existing folder through profileUpdatedAt. Because the comparison is strictly
     * greater-than, ties keep the earlier candidate. Example: stored A at 1000 and folder B with
     * no entry but options.txt modified at 2000 gives B at 2000. Returns null when no profile
     * exists.
     */
    public LastSavedProfile lastSavedProfile() {
        String bestName = null;
        long bestTime = Long.MIN_VALUE;
        for (Map.Entry<String, Long> entry : updatedAt.entrySet()) {
            if (exists(entry.getKey()) && entry.getValue() > bestTime) {
                bestName = entry.getKey();
                bestTime = entry.getValue();
            }
        }
        Path root = profilesDir();
        if (Files.isDirectory(root)) {
            try (Stream<Path> entries = Files.list(root)) {
                for (Path entry : entries.toList()) {
                    String name = entry.getFileName().toString();
                    // Version-named folders are not profiles, and exists also skips a folder whose
                    // name would fail validation in profileUpdatedAt, such as one with a dot.
                    if (!exists(name)) continue;
                    long time = profileUpdatedAt(name);
                    if (time > bestTime) {
                        bestName = name;
                        bestTime = time;
                    }
                }
            } catch (IOException e) {
                Logger.get().warn("Failed to scan profile timestamps", e);
            }
        }
        return bestName == null ? null : new LastSavedProfile(bestName, bestTime);
    }

    /**
     * With creation set and the folder present, returns the folder's creation time. Otherwise it
     * returns the modified time of options.txt if that is a regular file, else the fallback.
     * Validation errors and IO failures are logged and also give the fallback.
     */
    private long profileTimestamp(String name, boolean creation, long fallback) {
        try {
            Path profile = profileDir(name);
            Path options = profile.resolve("options.txt");
            if (creation && Files.exists(profile)) {
                BasicFileAttributes attributes = Files.readAttributes(profile, BasicFileAttributes.class);
                return attributes.creationTime().toMillis();
            }
            return Files.isRegularFile(options) ? Files.getLastModifiedTime(options).toMillis() : fallback;
        } catch (IOException | RuntimeException e) {
            Logger.get().warn("Failed to read profile timestamp for " + name, e);
            return fallback;
        }
    }

    /**
     * Clears the map first, so a missing or non-object key leaves it empty. Values that cannot be
     * read as a long are dropped one at a time.
     */
    private static void readTimestamps(JsonObject root, String key, Map<String, Long> target) {
        target.clear();
        if (!root.has(key) || !root.get(key).isJsonObject()) return;
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject(key).entrySet()) {
            try {
                target.put(entry.getKey(), entry.getValue().getAsLong());
            } catch (RuntimeException ignored) {
            }
        }
    }

    private static JsonObject writeTimestamps(Map<String, Long> source) {
        JsonObject object = new JsonObject();
        for (Map.Entry<String, Long> entry : source.entrySet()) {
            object.addProperty(entry.getKey(), entry.getValue());
        }
        return object;
    }

    public String minecraftVersion() {
        return minecraftVersion;
    }

    private static String resolveMinecraftVersion() {
        return PlatformInfo.minecraftVersion();
    }

    public static boolean isVersionNumber(String name) {
        if (name == null || name.isBlank()) return false;
        return name.matches("\\d+\\.\\d+(\\.\\d+)?");
    }

    /**
     * Length counts UTF-16 chars. Allowed characters are letters, digits, space, underscore, plus
     * and hyphen, so "My Profile-2" passes and "a.b" throws IllegalArgumentException. A null name
     * throws NullPointerException.
     */
    private static void validateName(String name) {
        Objects.requireNonNull(name, "name");
        if (name.isBlank()) {
            throw new IllegalArgumentException("Profile name must not be blank");
        }
        if (name.length() > 64) {
            throw new IllegalArgumentException("Profile name too long (max 64)");
        }
        if (!name.matches("[\\p{L}\\p{N} _+\\-]+")) {
            throw new IllegalArgumentException("Profile name contains invalid characters: " + name);
        }
    }

    /**
     * Trims, then turns each whitespace run into one underscore; "  a  b " becomes a_b.
     */
    private static String sanitize(String name) {
        return name.trim().replaceAll("\\s+", "_");
    }
}
