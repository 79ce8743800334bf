/*
 * Holds the mod's user settings in memory and saves them to a pretty-printed JSON file,
 * mod_settings.json, under the global storage root. It also pushes the debug and notification
 * flags into Logger and Feedback. The constructor resolves the file, then calls load, then
 * applyRuntimeSettings, so a new instance starts from the file when it parses and from the field
 * defaults when it does not. Most setters only change a field, and nothing reaches disk until save
 * is called. The defaults are written three times: in the field initializers, in resetToDefaults
 * and in load's fallback arguments, and all three must match.
 */
package com.bridelix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Persistent user-facing mod settings controlling which option categories are included in save
 * operations and how local data is managed.
 */
public final class ModSettings {
    /**
     * File name resolved against the global storage root; load and save both use the resulting
     * path.
     */
    public static final String FILE_NAME = "mod_settings.json";

    /**
     * One shared pretty-printing Gson instance, used only to turn the built JsonObject into text
     * in save.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Fixed at construction, so a later change to the storage root does not move an existing
     * instance's file.
     */
    private final Path settingsFile;

    private boolean graphics = true;
    private boolean musicSound = true;
    private boolean keybinds = true;
    private boolean language = true;
    private boolean accessibility = true;
    private boolean chat = true;
    private boolean skinCustomization = true;
    private boolean modsConfig = true;
    /**
     * Unlike most category flags, resource packs start excluded; the same false default is
     * repeated in load and resetToDefaults.
     */
    private boolean resourcePacks = false;
    private boolean autoLoad = false;
    private boolean advanced = false;
    private boolean requireLoadConfirmation = true;
    private boolean autoLoadOnNewInstance = false;
    /**
     * Kept non-null: the setter turns null into "", and load only ever stores a string or the ""
     * default.
     */
    private String autoLoadProfileName = "";
    private boolean autoActivateResourcePacks = true;
    private boolean autoLoadInfoShown = false;
    private boolean debugMode = false;
    private boolean notificationsEnabled = true;
    private boolean backupEnabled = true;
    /**
     * Load and the setter keep this value within 1 to 100; the default of 5 already lies in that
     * range.
     */
    private int maxBackups = 5;

    public ModSettings(GlobalStorage globalStorage) {
        // A null storage fails fast with a NullPointerException naming "globalStorage", before any
        // file access.
        this.settingsFile = Objects.requireNonNull(globalStorage, "globalStorage").root().resolve(FILE_NAME);
        load();
        // Runs after load so that the logger and Feedback reflect the debugMode and
        // notificationsEnabled values just read, or the defaults when the file is missing or bad.
        applyRuntimeSettings();
    }

    public boolean isGraphics() { return graphics; }
    public void setGraphics(boolean graphics) { this.graphics = graphics; }
    public boolean isMusicSound() { return musicSound; }
    public void setMusicSound(boolean musicSound) { this.musicSound = musicSound; }
    public boolean isKeybinds() { return keybinds; }
    public void setKeybinds(boolean keybinds) { this.keybinds = keybinds; }
    public boolean isLanguage() { return language; }
    public void setLanguage(boolean language) { this.language = language; }
    public boolean isAccessibility() { return accessibility; }
    public void setAccessibility(boolean accessibility) { this.accessibility = accessibility; }
    public boolean isChat() { return chat; }
    public void setChat(boolean chat) { this.chat = chat; }
    public boolean isSkinCustomization() { return skinCustomization; }
    public void setSkinCustomization(boolean skinCustomization) { this.skinCustomization = skinCustomization; }
    public boolean isModsConfig() { return modsConfig; }
    public void setModsConfig(boolean modsConfig) { this.modsConfig = modsConfig; }
    public boolean isAutoLoad() { return autoLoad; }
    public void setAutoLoad(boolean autoLoad) { this.autoLoad = autoLoad; }
    public boolean isResourcePacks() { return resourcePacks; }

    public void setResourcePacks(boolean resourcePacks) { this.resourcePacks = resourcePacks; }
    public boolean isAdvanced() { return advanced; }
    public void setAdvanced(boolean advanced) { this.advanced = advanced; }
    public boolean isRequireLoadConfirmation() { return requireLoadConfirmation; }
    public void setRequireLoadConfirmation(boolean requireLoadConfirmation) {
        this.requireLoadConfirmation = requireLoadConfirmation;
    }

    public boolean isAutoLoadOnNewInstance() { return autoLoadOnNewInstance; }
    public void setAutoLoadOnNewInstance(boolean value) { this.autoLoadOnNewInstance = value; }
    public String getAutoLoadProfileName() { return autoLoadProfileName; }
    /**
     * Null is stored as "", so getAutoLoadProfileName never returns null.
     */
    public void setAutoLoadProfileName(String value) { this.autoLoadProfileName = value == null ? "" : value; }
    public boolean isAutoActivateResourcePacks() { return autoActivateResourcePacks; }
    public void setAutoActivateResourcePacks(boolean value) { this.autoActivateResourcePacks = value; }
    public boolean isAutoLoadInfoShown() { return autoLoadInfoShown; }
    public void setAutoLoadInfoShown(boolean value) { this.autoLoadInfoShown = value; }
    public boolean isDebugMode() { return debugMode; }
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
        // Unlike most setters, this one takes effect at once, because it forwards the flag to the
        // logger as well as storing it.
        Logger.get().setDebugMode(debugMode);
    }
    public boolean isNotificationsEnabled() { return notificationsEnabled; }
    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
        // Forwarded to Feedback right away, so notifications switch on or off without waiting for
        // save or a restart.
        Feedback.setNotificationsEnabled(notificationsEnabled);
    }
    public boolean isBackupEnabled() { return backupEnabled; }
    public void setBackupEnabled(boolean backupEnabled) { this.backupEnabled = backupEnabled; }
    public int getMaxBackups() { return maxBackups; }
    /**
     * The value is clamped into 1 to 100. For example, 0 becomes 1, 250 becomes 100 and 5 stays 5.
     */
    public void setMaxBackups(int maxBackups) { this.maxBackups = Math.max(1, Math.min(maxBackups, 100)); }

    /**
     * Restores every field to its initializer value and reapplies the runtime flags. It does not
     * write the file, so save must follow for the reset to persist.
     */
    public void resetToDefaults() {
        graphics = true;
        musicSound = true;
        keybinds = true;
        language = true;
        accessibility = true;
        chat = true;
        skinCustomization = true;
        modsConfig = true;
        resourcePacks = false;
        autoLoad = false;
        advanced = false;
        requireLoadConfirmation = true;
        autoLoadOnNewInstance = false;
        autoLoadProfileName = "";
        autoActivateResourcePacks = true;
        autoLoadInfoShown = false;
        debugMode = false;
        notificationsEnabled = true;
        backupEnabled = true;
        maxBackups = 5;
        applyRuntimeSettings();
    }

    /**
     * Reads the file and replaces each field, using the per-key default when a key is absent or
     * not a primitive. It does not call applyRuntimeSettings itself; only the constructor follows
     * it with that call.
     */
    public void load() {
        try {
            // A missing path, or a path that is not a regular file, leaves every field as it
            // already is.
            if (!Files.isRegularFile(settingsFile)) {
                Logger.get().debug("Mod settings do not exist yet; using defaults");
                return;
            }
            final String content = Files.readString(settingsFile);
            // A file whose top level is not a JSON object makes getAsJsonObject throw, and the
            // catch below handles that case.
            final JsonObject root = JsonParser.parseString(content).getAsJsonObject();

            this.graphics = getBool(root, "graphics", true);
            this.musicSound = getBool(root, "musicSound", true);
            this.keybinds = getBool(root, "keybinds", true);
            this.language = getBool(root, "language", true);
            this.accessibility = getBool(root, "accessibility", true);
            this.chat = getBool(root, "chat", true);
            this.skinCustomization = getBool(root, "skinCustomization", true);
            this.modsConfig = getBool(root, "modsConfig", true);
            this.resourcePacks = getBool(root, "resourcePacks", false);
            this.autoLoad = getBool(root, "autoLoad", false);
            this.advanced = getBool(root, "advanced", false);
            this.requireLoadConfirmation = getBool(root, "requireLoadConfirmation", true);
            this.autoLoadOnNewInstance = getBool(root, "autoLoadOnNewInstance", false);
            this.autoLoadProfileName = getString(root, "autoLoadProfileName", "");
            this.autoActivateResourcePacks = getBool(root, "autoActivateResourcePacks", true);
            this.autoLoadInfoShown = getBool(root, "autoLoadInfoShown", false);
            this.debugMode = getBool(root, "debugMode", false);
            this.notificationsEnabled = getBool(root, "notificationsEnabled", true);
            this.backupEnabled = getBool(root, "backupEnabled", true);
            // The stored value is clamped the same way as in setMaxBackups, so an edited file
            // holding 0 loads as 1.
            this.maxBackups = Math.max(1, Math.min(getInt(root, "maxBackups", 5), 100));
            Logger.get().debug("Mod settings loaded.");
        } catch (final Exception exception) {
            Logger.get().warn("Failed to load mod settings; using defaults", exception);
        }
    }

    /**
     * Writes every field, with the same key names that load reads. Parent directories are created
     * first so the write can succeed on a fresh storage root.
     */
    public void save() {
        try {
            Files.createDirectories(settingsFile.getParent());
            final JsonObject root = new JsonObject();
            root.addProperty("graphics", graphics);
            root.addProperty("musicSound", musicSound);
            root.addProperty("keybinds", keybinds);
            root.addProperty("language", language);
            root.addProperty("accessibility", accessibility);
            root.addProperty("chat", chat);
            root.addProperty("skinCustomization", skinCustomization);
            root.addProperty("modsConfig", modsConfig);
            root.addProperty("resourcePacks", resourcePacks);
            root.addProperty("autoLoad", autoLoad);
            root.addProperty("advanced", advanced);
            root.addProperty("requireLoadConfirmation", requireLoadConfirmation);
            root.addProperty("autoLoadOnNewInstance", autoLoadOnNewInstance);
            root.addProperty("autoLoadProfileName", autoLoadProfileName);
            root.addProperty("autoActivateResourcePacks", autoActivateResourcePacks);
            root.addProperty("autoLoadInfoShown", autoLoadInfoShown);
            root.addProperty("debugMode", debugMode);
            root.addProperty("notificationsEnabled", notificationsEnabled);
            root.addProperty("backupEnabled", backupEnabled);
            root.addProperty("maxBackups", maxBackups);
            FileUtils.atomicWriteString(settingsFile, GSON.toJson(root));
            Logger.get().debug("Mod settings saved.");
        } catch (final IOException exception) {
            Logger.get().error("Failed to save mod settings", exception);
        }
    }

    /**
     * A missing key, JSON null, object or array all yield def; only a primitive is read as a
     * boolean.
     */
    private static boolean getBool(JsonObject root, String key, boolean def) {
        return root.has(key) && root.get(key).isJsonPrimitive() ? root.get(key).getAsBoolean() : def;
    }

    /**
     * Any primitive is returned as text, so a number such as 3 is read as "3".
     */
    private static String getString(JsonObject root, String key, String def) {
        return root.has(key) && root.get(key).isJsonPrimitive() ? root.get(key).getAsString() : def;
    }

    /**
     * A non-numeric primitive, such as "abc" or true, makes getAsInt throw; the catch then returns
     * def instead of failing the whole load.
     */
    private static int getInt(JsonObject root, String key, int def) {
        try {
            return root.has(key) && root.get(key).isJsonPrimitive() ? root.get(key).getAsInt() : def;
        } catch (final RuntimeException exception) {
            return def;
        }
    }

    /**
     * Copies the two flags that have process-wide effects into Logger and Feedback; the other
     * settings need no such push.
     */
    private void applyRuntimeSettings() {
        Logger.get().setDebugMode(debugMode);
        Feedback.setNotificationsEnabled(notificationsEnabled);
    }
}
