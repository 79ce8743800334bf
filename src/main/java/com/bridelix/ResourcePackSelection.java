/*
 * Keeps a map from pack name to the set of versions that pack is enabled for, mirrored in a JSON
 * object that maps names to arrays of version strings under the global storage root. The
 * constructor loads the file. setVersions changes one entry and rewrites the whole file at once.
 * shouldLoad treats null arguments, a missing entry or an empty set as load-always. getVersions
 * returns the stored set itself, while getAll returns copies.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Per-pack version assignments.
 * Stores an explicit set of versions per pack. Absent entry = load always.
 * Persisted to resource_pack_selection.json in the global storage root.
 */
public final class ResourcePackSelection {

    public static final String FILE_NAME = "resource_pack_selection.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path selectionFile;
    /**
     * setVersions never stores an empty set, but load can store one from an empty JSON array;
     * shouldLoad treats both cases alike.
     */
    private Map<String, Set<String>> selection = new HashMap<>();

    public ResourcePackSelection(GlobalStorage globalStorage) {
        Objects.requireNonNull(globalStorage, "globalStorage");
        this.selectionFile = globalStorage.root().resolve(FILE_NAME);
        load();
    }

    /**
     * Determines if a pack should be loaded for the given version.
     * Absent entry or empty set = load always.
     */
    public boolean shouldLoad(String packName, String mcVersion) {
        // Null arguments count as unrestricted and load.
        if (packName == null || mcVersion == null) {
            return true;
        }
        Set<String> versions = selection.get(packName);
        if (versions == null || versions.isEmpty()) {
            return true;
        }
        return versions.contains(mcVersion);
    }

    /** Sets the versions for a pack. Empty set removes the entry (load always). */
    public void setVersions(String packName, Set<String> versions) {
        Objects.requireNonNull(packName, "packName");
        if (versions == null || versions.isEmpty()) {
            selection.remove(packName);
        } else {
            // A copy is stored, so later changes to the caller's set do not reach the map or the
            // file.
            selection.put(packName, new HashSet<>(versions));
        }
        save();
    }

    /** Gets the versions for a pack, or null if all (no restriction). */
    public Set<String> getVersions(String packName) {
        // The stored set itself is returned, so changing it alters in-memory state without saving.
        return selection.get(packName);
    }

    /** Returns a copy of all selection entries. */
    public Map<String, Set<String>> getAll() {
        Map<String, Set<String>> copy = new HashMap<>();
        for (Map.Entry<String, Set<String>> entry : selection.entrySet()) {
            copy.put(entry.getKey(), new HashSet<>(entry.getValue()));
        }
        return copy;
    }

    public void load() {
        try {
            // A missing file leaves the map unchanged, which is empty right after construction.
            if (!Files.isRegularFile(selectionFile)) {
                return;
            }
            String content = Files.readString(selectionFile);
            JsonObject root = JsonParser.parseString(content).getAsJsonObject();
            // Cleared only after parsing succeeds and the root is a JSON object, so malformed
            // content is logged and the previous entries are kept.
            selection.clear();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                // Non-array values are skipped. Inside an array only primitives are kept, and
                // numbers or booleans are stored as their string form.
                if (entry.getValue().isJsonArray()) {
                    Set<String> versions = new HashSet<>();
                    for (JsonElement el : entry.getValue().getAsJsonArray()) {
                        if (el.isJsonPrimitive()) {
                            versions.add(el.getAsString());
                        }
                    }
                    selection.put(entry.getKey(), versions);
                }
            }
        } catch (Exception e) {
            Logger.get().warn("Failed to load resource pack selection", e);
        }
    }

    public void save() {
        try {
            // Creates the storage root first so the first save works before anything else exists
            // there.
            Files.createDirectories(selectionFile.getParent());
            JsonObject root = new JsonObject();
            for (Map.Entry<String, Set<String>> entry : selection.entrySet()) {
                JsonArray arr = new JsonArray();
                for (String v : entry.getValue()) {
                    arr.add(v);
                }
                root.add(entry.getKey(), arr);
            }
            // The whole current map is serialised on every call, not just the changed entry.
            FileUtils.atomicWriteString(selectionFile, GSON.toJson(root));
        } catch (IOException e) {
            // On failure the change stays in memory and is written again by the next successful
            // save.
            Logger.get().error("Failed to save resource pack selection", e);
        }
    }
}
