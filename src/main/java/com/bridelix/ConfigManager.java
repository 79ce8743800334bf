/*
 * Copies game settings between one instance's run directory (options.txt, the config tree and the
 * resourcepacks folder) and a global store that holds one default set plus named profiles. Save
 * operations read local files and write them outward; load operations merge options and overlay or
 * copy files back into the run directory. Each mutating operation first takes one static
 * non-blocking lock. If backups are enabled it takes a backup, rolls back from it when a later
 * step throws, and reports failures as ConfigOperationException. Startup auto-loads first compare
 * incoming against local content, and load only when something would change.
 */
package com.bridelix;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

/**
 * All paths are fixed in the constructor, so one manager always works on a single run directory
 * and a single global root.
 */
public final class ConfigManager {
    /**
     * Static, so the lock is shared by every ConfigManager in the JVM. It is only taken with
     * tryLock, so a second operation fails at once instead of waiting.
     */
    private static final ReentrantLock FILE_OPERATION_LOCK = new ReentrantLock();

    private final GlobalStorage globalStorage;
    private final Path runDirectory;
    private final Path localOptionsFile;
    private final Path localConfigDir;
    private final BackupManager backupManager;
    /**
     * One policy is shared by config export, import and comparison, so all three agree on which
     * config files take part.
     */
    private final ConfigExclusionPolicy configExclusionPolicy = new ConfigExclusionPolicy();

    public ConfigManager() {
        // Uses the platform's game directory as the run directory and the storage class's default
        // global root.
        this(GlobalStorage.defaultGlobalRoot(), resolveRunDirectory());
    }

    public ConfigManager(Path globalRoot, Path runDirectory) {
        this.globalStorage = new GlobalStorage(Objects.requireNonNull(globalRoot, "globalRoot"));
        // Made absolute and normalized so the startsWith checks in resetMod and
        // configOverlayWouldChange compare paths in the same form.
        this.runDirectory = Objects.requireNonNull(runDirectory, "runDirectory").toAbsolutePath().normalize();
        this.localOptionsFile = this.runDirectory.resolve("options.txt");
        this.localConfigDir = this.runDirectory.resolve("config");
        this.backupManager = new BackupManager(globalStorage);
    }

    public GlobalStorage globalStorage() {
        return globalStorage;
    }

    public Path runDirectory() {
        return runDirectory;
    }

    public Path localOptionsFile() {
        return localOptionsFile;
    }

    public Path localConfigDir() {
        return localConfigDir;
    }

    /**
     * Initializes global storage if missing and exports the current settings once,
     * then marks this instance as seen.
     */
    public void initializeOnFirstStart() {
        // Only IOException is caught here. A ConfigOperationException thrown by saveMyOptions is
        // unchecked and reaches the caller, and the instance is then not marked as seen.
        try {
            // The export runs only when the global root does not exist yet; existing storage only
            // gets its layout ensured, so earlier saved settings are never overwritten on startup.
            if (!globalStorage.exists()) {
                Logger.get().info("Global storage does not exist yet; creating layout and exporting current settings.");
                globalStorage.ensureLayout();
                // A fresh ModSettings built on the global storage supplies the choices for this
                // first export.
                saveMyOptions(new ModSettings(globalStorage));
            } else {
                globalStorage.ensureLayout();
            }

            // Reached on both branches, so after a successful start isNewInstance returns false.
            markInstanceSeen();
        } catch (IOException e) {
            Logger.get().error("Failed to initialize global storage on first start", e);
        }
    }

    /** Marks this instance as seen, so the mod knows it won't be first-time again. */
    public void markInstanceSeen() {
        try {
            // The marker lives in the run directory, so each game directory is tracked separately
            // even though the global store is shared. It holds the current time in milliseconds,
            // but only its existence is ever checked.
            Path marker = runDirectory.resolve(".bridelix_seen");
            if (!Files.isRegularFile(marker)) {
                Files.createDirectories(marker.getParent());
                FileUtils.atomicWriteString(marker, String.valueOf(System.currentTimeMillis()));
                Logger.get().debug("Marked this instance as seen");
            }
        } catch (IOException e) {
            Logger.get().warn("Failed to write instance marker", e);
        }
    }

    /** Returns true if this instance has never seen Keep My Options before. */
    public boolean isNewInstance() {
        // Uses the same marker name as markInstanceSeen. resetMod deletes this file, which makes
        // the instance count as new again.
        Path marker = runDirectory.resolve(".bridelix_seen");
        return !Files.isRegularFile(marker);
    }

    public void saveMyOptions(ModSettings settings) {
        Objects.requireNonNull(settings, "settings");
        // The lock is taken before the try, so the finally's unlock only runs once tryLock has
        // succeeded. A busy lock throws to the caller without touching any file.
        acquireOperation("save");
        long started = System.nanoTime();
        Optional<BackupManager.Descriptor> rollback = Optional.empty();
        try {
            globalStorage.ensureLayout();
            // The backup covers the global default before it is overwritten. Its descriptor is
            // kept so the catch block can roll back; with backups off it stays empty and no
            // rollback happens.
            if (settings.isBackupEnabled()) {
                rollback = backupManager.backupGlobalDefault(
                    minecraftVersion(),
                    PlatformInfo.loaderName(),
                    settings.getMaxBackups());
            }

            // Options are written first, then the config tree, then resource packs. A failure part
            // way leaves the earlier steps written unless the rollback restores them.
            exportOptions(globalStorage.globalOptionsFile(), settings);
            if (settings.isModsConfig()) {
                exportConfigTree(globalStorage.modsConfigDir());
            }
            if (settings.isResourcePacks()) {
                exportResourcePacks(globalStorage.resourcePacksDir());
            }
            Logger.get().info("Save my Options completed successfully.");
            logDuration("save-default", started);
        } catch (IOException | RuntimeException e) {
            Logger.get().error("Save my Options failed", e);
            rollback(rollback, e);
            if (e instanceof ConfigOperationException operationException) throw operationException;
            throw new ConfigOperationException("Save my Options failed", e);
        } finally {
            FILE_OPERATION_LOCK.unlock();
        }
    }

    public void loadMyOptions(ModSettings settings) {
        Objects.requireNonNull(settings, "settings");
        acquireOperation("load");
        long started = System.nanoTime();
        Optional<BackupManager.Descriptor> rollback = Optional.empty();
        try {
            globalStorage.ensureLayout();
            if (settings.isBackupEnabled()) {
                // The backup is of the local run directory, since loading overwrites local files.
                // It is labelled "default" to tell it from profile loads, which pass the profile
                // name.
                rollback = backupManager.backupLocal(
                    runDirectory,
                    minecraftVersion(),
                    PlatformInfo.loaderName(),
                    "default",
                    settings.getMaxBackups());
            }

            // Packs are copied before the options merge, so the pack filter in importOptions runs
            // against the run directory after the copy.
            if (settings.isResourcePacks()) {
                importResourcePacks(globalStorage.resourcePacksDir());
            }
            // importOptions throws when the global options.txt is missing, so loading before
            // anything was saved fails and is rolled back.
            importOptions(globalStorage.globalOptionsFile(), settings);
            if (settings.isModsConfig()) {
                importConfigTree(globalStorage.modsConfigDir());
            }
            Logger.get().info("Load my Options completed successfully.");
            logDuration("load-default", started);
        } catch (IOException | RuntimeException e) {
            Logger.get().error("Load my Options failed", e);
            rollback(rollback, e);
            if (e instanceof ConfigOperationException operationException) throw operationException;
            throw new ConfigOperationException("Load my Options failed", e);
        } finally {
            FILE_OPERATION_LOCK.unlock();
        }
    }

    public void saveProfile(String name, ModSettings settings) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(settings, "settings");
        acquireOperation("profile-save");
        long started = System.nanoTime();
        Optional<BackupManager.Descriptor> rollback = Optional.empty();
        try {
            globalStorage.ensureLayout();
            ProfileManager pm = new ProfileManager(globalStorage);
            // The name goes to ProfileManager unchecked here; which directory it maps to is
            // decided there.
            Path target = pm.profileDir(name);
            Path optionsTarget = target.resolve("options.txt");
            Path modsTarget = target.resolve("mods_config");
            Path resourcePacksTarget = target.resolve("resource_packs");

            // A backup is only taken when the profile already exists, so a first save has nothing
            // to roll back. With NOFOLLOW_LINKS a symlink at the target counts as existing.
            if (settings.isBackupEnabled() && Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                rollback = backupManager.backupProfile(
                    target,
                    name,
                    minecraftVersion(),
                    PlatformInfo.loaderName(),
                    settings.getMaxBackups());
            }

            Files.createDirectories(target);
            exportOptions(optionsTarget, settings);
            if (settings.isModsConfig()) {
                exportConfigTree(modsTarget);
            }
            if (settings.isResourcePacks()) {
                exportResourcePacks(resourcePacksTarget);
            }
            // The profile is marked saved only after every export step succeeded.
            pm.markProfileSaved(name);
            Logger.get().info("Save to profile '{}' completed.", name);
            logDuration("save-profile", started);
        } catch (IOException | RuntimeException e) {
            Logger.get().error("Save to profile failed", e);
            rollback(rollback, e);
            if (e instanceof ConfigOperationException operationException) throw operationException;
            throw new ConfigOperationException("Save to profile failed", e);
        } finally {
            FILE_OPERATION_LOCK.unlock();
        }
    }

    public void loadProfile(String name, ModSettings settings) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(settings, "settings");
        acquireOperation("profile-load");
        long started = System.nanoTime();
        Optional<BackupManager.Descriptor> rollback = Optional.empty();
        try {
            globalStorage.ensureLayout();
            ProfileManager pm = new ProfileManager(globalStorage);
            Path source = pm.profileDir(name);
            // Thrown inside the try, so the catch sees it with no backup taken yet, and it is
            // rethrown without wrapping.
            if (!Files.isDirectory(source)) {
                throw new ConfigOperationException("Profile does not exist: " + name);
            }

            Path optionsSource = source.resolve("options.txt");
            Path modsSource = source.resolve("mods_config");
            Path resourcePacksSource = source.resolve("resource_packs");

            if (settings.isBackupEnabled()) {
                rollback = backupManager.backupLocal(
                    runDirectory,
                    minecraftVersion(),
                    PlatformInfo.loaderName(),
                    name,
                    settings.getMaxBackups());
            }

            // Unlike loadMyOptions, the profile's resource_packs and mods_config folders are
            // optional and skipped when absent. Its options.txt is still required, because
            // importOptions throws without it.
            if (settings.isResourcePacks() && Files.isDirectory(resourcePacksSource)) {
                importResourcePacks(resourcePacksSource);
            }
            importOptions(optionsSource, settings);
            if (settings.isModsConfig() && Files.isDirectory(modsSource)) {
                importConfigTree(modsSource);
            }
            Logger.get().info("Load from profile '{}' completed.", name);
            logDuration("load-profile", started);
        } catch (IOException | RuntimeException e) {
            Logger.get().error("Load from profile failed", e);
            rollback(rollback, e);
            if (e instanceof ConfigOperationException operationException) throw operationException;
            throw new ConfigOperationException("Load from profile failed", e);
        } finally {
            FILE_OPERATION_LOCK.unlock();
        }
    }

    public boolean autoLoadOnStartup(ModSettings settings) {
        Objects.requireNonNull(settings, "settings");
        if (!settings.isAutoLoad()) {
            Logger.get().info("Auto-Load is disabled; skipping startup load.");
            return false;
        }
        try {
            // The comparison runs without the lock; loadMyOptions takes it only afterwards, so the
            // files may change between the check and the load.
            if (!hasLoadDifferences(
                globalStorage.globalOptionsFile(),
                globalStorage.modsConfigDir(),
                globalStorage.resourcePacksDir(),
                settings)) {
                Logger.get().info("Auto-Load skipped because the current settings are already identical.");
                return false;
            }
            loadMyOptions(settings);
            Logger.get().info("Auto-Load on startup completed.");
            return true;
        } catch (IOException | RuntimeException e) {
            // Any failure, including a busy lock or a failed load that was already rolled back, is
            // logged and turned into false, so startup carries on.
            Logger.get().error("Auto-Load on startup failed; continuing without loading.", e);
            return false;
        }
    }

    public boolean autoLoadProfileOnStartup(String name, ModSettings settings) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(settings, "settings");
        try {
            ProfileManager profiles = new ProfileManager(globalStorage);
            Path source = profiles.profileDir(name);
            // A missing profile quietly returns false, without a log entry.
            if (!Files.isDirectory(source)) return false;
            if (!hasLoadDifferences(
                source.resolve("options.txt"),
                source.resolve("mods_config"),
                source.resolve("resource_packs"),
                settings)) {
                Logger.get().info("Profile Auto-Load skipped because '{}' is already identical.", name);
                return false;
            }
            loadProfile(name, settings);
            return true;
        } catch (IOException | RuntimeException e) {
            Logger.get().error("Profile Auto-Load comparison failed", e);
            return false;
        }
    }

    /**
     * Short-circuits in order options, config, packs. The first area that would change returns
     * true, and the remaining areas are not read.
     */
    private boolean hasLoadDifferences(
        Path optionsSource, Path configSource, Path packsSource,
        ModSettings settings) throws IOException {
        if (optionsWouldChange(optionsSource, settings)) return true;
        if (settings.isModsConfig() && configOverlayWouldChange(configSource)) return true;
        return settings.isResourcePacks() && resourcePacksWouldChange(packsSource);
    }

    /**
     * Repeats the steps of importOptions without writing: same section set, same merge, and the
     * same pack filter under the same condition. The result is then compared with the current
     * local text. A missing source returns false here, whereas importOptions would throw.
     */
    private boolean optionsWouldChange(Path source, ModSettings settings) throws IOException {
        if (!Files.isRegularFile(source)) return false;
        // A missing local file compares as an empty string, so any non-empty merge result counts
        // as a change.
        String existing = Files.isRegularFile(localOptionsFile)
            ? Files.readString(localOptionsFile)
            : "";
        String incoming = Files.readString(source);
        String merged = OptionsMerger.merge(
            incoming, existing, activeSectionsForImport(settings)).content();
        if (settings.isResourcePacks() && settings.isAutoActivateResourcePacks()) {
            merged = ResourcePackFilter.filterResourcePacks(merged, runDirectory).filteredContent();
        }
        return !merged.equals(existing);
    }

    private boolean configOverlayWouldChange(Path source) throws IOException {
        if (!Files.isDirectory(source)) return false;
        // The walk includes the source root itself; it is a directory and so falls under the
        // non-regular skip below. Attributes are read without following links, so symlinks are
        // skipped as well.
        try (Stream<Path> stream = Files.walk(source)) {
            for (Path path : stream.toList()) {
                BasicFileAttributes attributes = Files.readAttributes(
                    path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                if (!configExclusionPolicy.include(source, path, attributes)
                    || !attributes.isRegularFile()) {
                    continue;
                }
                // A saved file source/a/b.json maps to localConfigDir/a/b.json. A relative path
                // that leaves localConfigDir after normalizing is reported as a change instead of
                // being compared.
                Path target = localConfigDir.resolve(source.relativize(path)).normalize();
                // Only files present in the saved tree are checked, so local-only config files
                // never count as a difference.
                if (!target.startsWith(localConfigDir) || !FileUtils.contentEquals(path, target)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Applies the same selection and compatibility filters as importResourcePacks, so only packs
     * that an import would copy are compared. Only the top-level entries of the source are listed.
     */
    private boolean resourcePacksWouldChange(Path source) throws IOException {
        if (!Files.isDirectory(source)) return false;
        Path localPacks = runDirectory.resolve("resourcepacks");
        ResourcePackSelection selection = new ResourcePackSelection(globalStorage);
        // This one version string is used for both the selection check and the compatibility
        // check.
        String version = new ProfileManager(globalStorage).minecraftVersion();
        try (Stream<Path> stream = Files.list(source)) {
            for (Path pack : stream.toList()) {
                String name = pack.getFileName().toString();
                if (!selection.shouldLoad(name, version)) continue;
                if (ResourcePackCompat.check(pack, version).status() != ResourcePackCompat.Status.COMPATIBLE) {
                    continue;
                }
                if (!FileUtils.contentEquals(pack, FileUtils.safeResolve(localPacks, name))) return true;
            }
            return false;
        }
    }

    /** Deletes every Keep My Options asset and restores the factory defaults. */
    public void resetMod(ModSettings settings) {
        Objects.requireNonNull(settings, "settings");
        // A reset takes the same lock as save and load, so it cannot run while one of them is
        // writing.
        acquireOperation("complete-reset");
        try {
            Path root = globalStorage.root().toAbsolutePath().normalize();
            // Refuses a global root that has no parent, such as a filesystem root. It also refuses
            // a root that contains the run directory: with root /a/store and run directory
            // /a/store/inst, deleting the root would delete the instance. The equals case is
            // already covered by startsWith.
            if (root.getParent() == null
                || runDirectory.startsWith(root)
                || root.equals(runDirectory)) {
                throw new ConfigOperationException(
                    "Unsafe Keep My Options reset path: " + root);
            }
            FileUtils.deleteTree(root);
            // With the marker gone, isNewInstance reports true again on the next check.
            Files.deleteIfExists(runDirectory.resolve(".bridelix_seen"));
            // Recreates an empty layout after the delete, so later operations find the expected
            // folders.
            globalStorage.ensureLayout();
            settings.resetToDefaults();
            settings.save();
            Logger.get().info("Keep My Options was reset to factory defaults.");
        } catch (IOException | RuntimeException e) {
            // No backup is taken and no rollback is attempted here; a failure after deleteTree
            // leaves the storage as it is.
            if (e instanceof ConfigOperationException operationException) throw operationException;
            throw new ConfigOperationException("Complete mod reset failed", e);
        } finally {
            FILE_OPERATION_LOCK.unlock();
        }
    }

    private void exportOptions(Path target, ModSettings settings) throws IOException {
        // A missing local options.txt is a warning, not an error, so the save carries on and the
        // previous target file stays untouched.
        if (!Files.isRegularFile(localOptionsFile)) {
            Logger.get().warn("Local options.txt not found; skipping vanilla export: {}", localOptionsFile);
            return;
        }
        String content = Files.readString(localOptionsFile);
        // Export filters with activeSections, which includes resourcePacks whenever resource packs
        // are enabled, whether or not auto-activation is on.
        String filtered = OptionFilter.filter(content, activeSections(settings));
        Files.createDirectories(target.getParent());
        FileUtils.atomicWriteString(target, filtered);
        Logger.get().debug("Exported {} option bytes", filtered.length());
    }

    private void exportConfigTree(Path target) throws IOException {
        if (Files.isDirectory(localConfigDir)) {
            // Export passes the exclusion policy to replaceTreeAtomically, while import uses
            // overlayTreeAtomically with the same policy.
            FileUtils.replaceTreeAtomically(localConfigDir, target, configExclusionPolicy);
            Logger.get().debug("Exported filtered local config tree");
        } else {
            Logger.get().warn("Local config directory not found; skipping mod config export: {}", localConfigDir);
        }
    }

    private void exportResourcePacks(Path target) throws IOException {
        Path localResourcePacksDir = runDirectory.resolve("resourcepacks");
        if (!Files.isDirectory(localResourcePacksDir)) {
            Logger.get().warn("Local resourcepacks directory not found; skipping resource pack export.");
            return;
        }

        // Only packs listed as active in the local options are exported; a missing or empty list
        // exports nothing.
        Set<String> activePacks = readActiveResourcePacks();
        if (activePacks.isEmpty()) {
            Logger.get().debug("No active resource packs to export.");
            return;
        }

        Set<String> selectedNames = new HashSet<>();
        for (String identifier : activePacks) {
            // Only ids with the "file/" prefix name entries in the resourcepacks folder.
            // "file/MyPack.zip" becomes "MyPack.zip"; ids without the prefix are ignored.
            if (identifier.startsWith("file/")) {
                String fileName = identifier.substring("file/".length());
                FileUtils.safeResolve(localResourcePacksDir, fileName);
                selectedNames.add(fileName);
            }
        }

        FileUtils.replaceTreeAtomically(
            localResourcePacksDir,
            target,
            (root, path, attributes) -> {
                // The root must pass so the copy can descend into it. Any other path passes when
                // its first relative component is a selected name. For example,
                // root/MyPack/assets/x.png has first component MyPack, so a selected pack folder
                // is copied with all its contents.
                if (path.equals(root)) return true;
                Path relative = root.relativize(path);
                return selectedNames.contains(relative.getName(0).toString());
            });
        Logger.get().debug("Exported {} selected resource packs", selectedNames.size());
    }

    private void importResourcePacks(Path source) throws IOException {
        if (!Files.isDirectory(source)) {
            Logger.get().debug("No saved resource packs to import.");
            return;
        }

        Path localResourcePacksDir = runDirectory.resolve("resourcepacks");
        // The local folder is created even when every pack is later skipped.
        Files.createDirectories(localResourcePacksDir);
        ResourcePackSelection selection = new ResourcePackSelection(globalStorage);
        String mcVersion = new ProfileManager(globalStorage).minecraftVersion();
        int imported = 0;
        int skipped = 0;
        List<String> skippedPacks = new ArrayList<>();
        List<Path> packs;
        // The listing is gathered into a list inside try-with-resources, so the directory stream
        // is closed before any copying starts.
        try (Stream<Path> stream = Files.list(source)) {
            packs = stream.toList();
        }
        for (Path packPath : packs) {
            String packName = packPath.getFileName().toString();
            // Packs excluded by the selection and packs that fail the compatibility check both go
            // into skippedPacks, so the user sees one combined list.
            if (!selection.shouldLoad(packName, mcVersion)) {
                Logger.get().debug("Resource pack not selected for MC {}, skipping: {}", mcVersion, packName);
                skipped++;
                skippedPacks.add(packName);
                continue;
            }
            // Compatibility check before import
            ResourcePackCompat.Result compatibility =
                ResourcePackCompat.check(packPath, mcVersion);
            if (compatibility.status() != ResourcePackCompat.Status.COMPATIBLE) {
                Logger.get().debug("Resource pack incompatible ({}), skipping: {}",
                    compatibility.reason(), packName);
                skipped++;
                skippedPacks.add(packName);
                continue;
            }
            Path dest = FileUtils.safeResolve(localResourcePacksDir, packName);
            // Real directories are copied as a tree with an accept-all filter. Because links are
            // not followed, a symlink to a directory takes the single-file copy path.
            if (Files.isDirectory(packPath, LinkOption.NOFOLLOW_LINKS)) {
                FileUtils.replaceTreeAtomically(packPath, dest, (root, path, attributes) -> true);
            } else {
                FileUtils.copyFile(packPath, dest);
            }
            imported++;
            Logger.get().debug("Imported resource pack: {}", packName);
        }
        Logger.get().debug("Imported {} resource packs ({} skipped)", imported, skipped);

        // Notify user about skipped packs
        if (!skippedPacks.isEmpty()) {
            // The warning is posted with execute so it runs on the client's thread. The null check
            // lets the import finish when no client instance exists.
            Minecraft client = Minecraft.getInstance();
            if (client != null) {
                String summary = String.join(", ", skippedPacks);
                client.execute(() -> Feedback.warning(
                    "text.bridelix.chat.incompatible_packs", summary));
            }
        }
    }

    private Set<String> readActiveResourcePacks() {
        Set<String> result = new HashSet<>();
        try {
            if (!Files.isRegularFile(localOptionsFile)) return result;
            String content = Files.readString(localOptionsFile);
            // MULTILINE lets ^ and $ match at each line, so this only checks that some line has
            // the exact form resourcePacks:[...]. The ids themselves are then read from the whole
            // content by ResourcePackFilter.readPackIds.
            Matcher m = Pattern.compile("^resourcePacks:\\[(.*)\\]$", Pattern.MULTILINE)
                .matcher(content);
            if (!m.find()) return result;
            result.addAll(ResourcePackFilter.readPackIds(content));
        } catch (IOException e) {
            // A read failure is logged and yields an empty set, so the export skips resource packs
            // instead of failing.
            Logger.get().warn("Failed to read active resource packs from options.txt", e);
        }
        return result;
    }

    private void importOptions(Path source, ModSettings settings) {
        // Thrown before the try, so this message reaches the caller unwrapped.
        if (!Files.isRegularFile(source)) {
            String msg = "Global options.txt does not exist: " + source;
            Logger.get().error(msg);
            throw new ConfigOperationException(msg);
        }
        try {
            // Differs from activeSections only in the resourcePacks section, which is merged only
            // when auto-activation is on too. With packs on and auto-activation off, the saved
            // resourcePacks line is exported but ignored on load, and the local pack list is kept.
            Set<String> active = activeSectionsForImport(settings);

            // Read current local options for partial merge
            // A missing local file merges against an empty string, so only the incoming selected
            // sections are written.
            String existingContent = Files.isRegularFile(localOptionsFile)
                ? Files.readString(localOptionsFile)
                : "";

            // Merge only the selected sections into the existing local file.
            String incoming = Files.readString(source);
            OptionsMerger.MergeResult mergeResult =
                OptionsMerger.merge(incoming, existingContent, active);
            String merged = mergeResult.content();
            Logger.get().debug(
                "Options merge applied {}, skipped {}",
                mergeResult.appliedOptions(),
                mergeResult.skippedOptions());

            // Filter resource packs only when the separate auto-activation option allows it.
            if (settings.isResourcePacks() && settings.isAutoActivateResourcePacks()) {
                // The filter checks the merged pack list against the run directory. The names it
                // reports as missing are logged and shown to the user, and the filtered text is
                // what gets written.
                ResourcePackFilter.Result filterResult =
                    ResourcePackFilter.filterResourcePacks(merged, runDirectory);
                merged = filterResult.filteredContent();
                if (!filterResult.missingPacks().isEmpty()) {
                    Logger.get().warn("Missing resource packs during load: " +
                        filterResult.missingPacks());
                    // User feedback for missing resource packs
                    String missing = String.join(", ", filterResult.missingPacks());
                    Minecraft client = Minecraft.getInstance();
                    if (client != null) {
                        client.execute(() -> Feedback.warning(
                            "text.bridelix.chat.missing_packs", missing));
                    }
                }
            }

            Files.createDirectories(localOptionsFile.getParent());
            // Written only after merge and filtering succeed, so any failure before this point
            // leaves the local options.txt as it was.
            FileUtils.atomicWriteString(localOptionsFile, merged);
            Logger.get().debug("Imported options from {}", source.getFileName());
        } catch (IOException e) {
            Logger.get().error("Import of vanilla options failed", e);
            throw new ConfigOperationException("Import of vanilla options failed", e);
        }
    }

    private static Set<String> activeSectionsForImport(ModSettings settings) {
        Set<String> set = new HashSet<>();
        // "misc" is always present, so the misc section is merged on every load whatever the
        // toggles are.
        set.add("misc");
        if (settings.isGraphics()) set.add("graphics");
        if (settings.isMusicSound()) set.add("musicSound");
        if (settings.isKeybinds()) set.add("keybinds");
        if (settings.isLanguage()) set.add("language");
        if (settings.isAccessibility()) set.add("accessibility");
        if (settings.isChat()) set.add("chat");
        if (settings.isSkinCustomization()) set.add("skinCustomization");
        if (settings.isResourcePacks() && settings.isAutoActivateResourcePacks()) {
            set.add("resourcePacks");
        }
        return set;
    }

    private void importConfigTree(Path source) {
        if (!Files.isDirectory(source)) {
            String msg = "Source mods_config directory does not exist: " + source;
            Logger.get().error(msg);
            throw new ConfigOperationException(msg);
        }
        try {
            FileUtils.overlayTreeAtomically(source, localConfigDir, configExclusionPolicy);
            Logger.get().debug("Mod configurations imported");
        } catch (IOException e) {
            Logger.get().error("Import of mod configurations failed", e);
            throw new ConfigOperationException("Import of mod configurations failed", e);
        }
    }

    private static Set<String> activeSections(ModSettings settings) {
        Set<String> set = new HashSet<>();
        // As in the import set, "misc" is always exported regardless of the other toggles.
        set.add("misc");
        if (settings.isGraphics()) set.add("graphics");
        if (settings.isMusicSound()) set.add("musicSound");
        if (settings.isKeybinds()) set.add("keybinds");
        if (settings.isLanguage()) set.add("language");
        if (settings.isAccessibility()) set.add("accessibility");
        if (settings.isChat()) set.add("chat");
        if (settings.isSkinCustomization()) set.add("skinCustomization");
        if (settings.isResourcePacks()) set.add("resourcePacks");
        return set;
    }

    private static String mergePartial(String incoming, String existing, Set<String> active) {
        return OptionsMerger.merge(incoming, existing, active).content();
    }

    public List<BackupManager.Descriptor> listBackups() {
        try {
            // IOException from listing is wrapped, so callers only deal with the unchecked
            // ConfigOperationException.
            return backupManager.list();
        } catch (IOException e) {
            throw new ConfigOperationException("Failed to list backups", e);
        }
    }

    public void restoreBackup(
        BackupManager.Descriptor descriptor,
        Set<BackupManager.Area> areas,
        ModSettings settings
    ) {
        Objects.requireNonNull(descriptor, "descriptor");
        Objects.requireNonNull(settings, "settings");
        // Takes the shared lock, so a restore cannot overlap a save, load or reset.
        acquireOperation("backup-restore");
        try {
            // The target is always the run directory, and areas is passed on without a null check.
            // Only IOException is wrapped; runtime exceptions from the restore propagate unchanged
            // after the lock is released.
            backupManager.restore(
                descriptor,
                runDirectory,
                areas,
                minecraftVersion(),
                PlatformInfo.loaderName(),
                settings.getMaxBackups());
        } catch (IOException e) {
            Logger.get().error("Backup restore failed", e);
            throw new ConfigOperationException("Backup is corrupt or could not be restored", e);
        } finally {
            FILE_OPERATION_LOCK.unlock();
        }
    }

    private void rollback(Optional<BackupManager.Descriptor> descriptor, Exception failure) {
        // An empty descriptor means no backup was taken, and nothing is restored.
        if (descriptor.isEmpty()) return;
        try {
            backupManager.rollback(descriptor.get(), runDirectory);
            Logger.get().warn("Load failed; original instance files were restored from backup {}",
                descriptor.get().id());
        } catch (IOException rollbackFailure) {
            // A failed rollback is attached as suppressed to the original failure. The caller then
            // wraps that failure as the cause or rethrows it, so the thrown exception carries
            // both.
            failure.addSuppressed(rollbackFailure);
            Logger.get().error("Load failed and rollback could not restore the original files",
                rollbackFailure);
        }
    }

    private static void acquireOperation(String operation) {
        // Never blocks, and the operation name in the message shows which call was refused. Being
        // reentrant, the lock would also succeed for a thread that already holds it, adding a hold
        // that the matching unlock removes.
        if (!FILE_OPERATION_LOCK.tryLock()) {
            throw new ConfigOperationException(
                "Another Keep My Options file operation is already running: " + operation);
        }
    }

    private static String minecraftVersion() {
        return PlatformInfo.minecraftVersion();
    }

    private static void logDuration(String operation, long startedNanos) {
        // Integer division truncates, for example 2,700,000 ns becomes 2 ms.
        long elapsedMillis = (System.nanoTime() - startedNanos) / 1_000_000L;
        Logger.get().debug("{} completed in {} ms", operation, elapsedMillis);
    }

    private static Path resolveRunDirectory() {
        return PlatformInfo.gameDirectory();
    }

    /**
     * Unchecked, so the public operations can report every failure without declaring checked
     * exceptions.
     */
    public static final class ConfigOperationException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public ConfigOperationException(String message) {
            super(message);
        }

        public ConfigOperationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
