/*
 * Snapshots three settings areas (an options file, a config tree and a resource pack tree) into
 * per-backup directories under the storage's backups directory, and restores them. A backup is
 * built in a hidden staging directory: the areas are copied into a payload folder, every copied
 * file is sized and SHA-256 hashed into a JSON manifest, and then the stage is moved into place
 * and older backups are pruned. Listing reads each manifest back into a Descriptor. Restoring
 * validates sizes and hashes, snapshots the current targets as a rollback backup, and copies the
 * payload over the targets, reapplying the rollback if that copy fails.
 */
package com.bridelix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

public final class BackupManager {
    /**
     * Written into every manifest; readDescriptor rejects any other value, so changing it makes
     * existing backups fail to load and list skips them.
     */
    public static final int FORMAT_VERSION = 1;
    private static final String MANIFEST_FILE = "manifest.json";
    private static final String PAYLOAD_DIR = "payload";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Produces a compact UTC stamp with milliseconds; create appends eight characters of a random
     * UUID, so two backups made in the same millisecond still get distinct ids.
     */
    private static final DateTimeFormatter ID_TIME = DateTimeFormatter
            .ofPattern("yyyyMMdd'T'HHmmss.SSS'Z'")
            .withZone(ZoneOffset.UTC);

    private final GlobalStorage storage;

    public BackupManager(GlobalStorage storage) {
        this.storage = Objects.requireNonNull(storage, "storage");
    }

    /**
     * The three sources sit directly under the normalized run directory; create skips any that do
     * not exist.
     */
    public Optional<Descriptor> backupLocal(
            Path runDirectory,
            String minecraftVersion,
            String loader,
            String profile,
            int maxBackups
    ) throws IOException {
        Path root = runDirectory.toAbsolutePath().normalize();
        Map<Area, Path> sources = new EnumMap<>(Area.class);
        sources.put(Area.OPTIONS, root.resolve("options.txt"));
        sources.put(Area.CONFIG, root.resolve("config"));
        sources.put(Area.RESOURCE_PACKS, root.resolve("resourcepacks"));
        return create(Kind.LOCAL_INSTANCE, profile, minecraftVersion, loader, sources, maxBackups);
    }

    /**
     * Sources come from the shared storage locations, and the profile is recorded as an empty
     * string.
     */
    public Optional<Descriptor> backupGlobalDefault(
            String minecraftVersion,
            String loader,
            int maxBackups
    ) throws IOException {
        Map<Area, Path> sources = new EnumMap<>(Area.class);
        sources.put(Area.OPTIONS, storage.globalOptionsFile());
        sources.put(Area.CONFIG, storage.modsConfigDir());
        sources.put(Area.RESOURCE_PACKS, storage.resourcePacksDir());
        return create(Kind.GLOBAL_DEFAULT, "", minecraftVersion, loader, sources, maxBackups);
    }

    /**
     * Profile directories use their own layout (mods_config, resource_packs), which targetsFor
     * repeats for restores.
     */
    public Optional<Descriptor> backupProfile(
            Path profileDirectory,
            String profile,
            String minecraftVersion,
            String loader,
            int maxBackups
    ) throws IOException {
        Map<Area, Path> sources = new EnumMap<>(Area.class);
        sources.put(Area.OPTIONS, profileDirectory.resolve("options.txt"));
        sources.put(Area.CONFIG, profileDirectory.resolve("mods_config"));
        sources.put(Area.RESOURCE_PACKS, profileDirectory.resolve("resource_packs"));
        return create(Kind.PROFILE, profile, minecraftVersion, loader, sources, maxBackups);
    }

    /**
     * Returns empty when none of the sources exist. A symbolic-link root is rejected, and only
     * OPTIONS may be a plain file; any other non-directory area fails the whole backup.
     */
    public Optional<Descriptor> create(
            Kind kind,
            String profile,
            String minecraftVersion,
            String loader,
            Map<Area, Path> sources,
            int maxBackups
    ) throws IOException {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(sources, "sources");

        Files.createDirectories(storage.backupsDir());
        Instant createdAt = Instant.now();
        String id = ID_TIME.format(createdAt) + "-" + UUID.randomUUID().toString().substring(0, 8);
        // The ".kmo-stage-" prefix is what list filters out, so a half-built stage never shows up
        // as a backup.
        Path stage = storage.backupsDir().resolve(".kmo-stage-" + UUID.randomUUID());
        Path destination = storage.backupsDir().resolve(id);
        List<FileRecord> records = new ArrayList<>();
        Set<Area> included = EnumSet.noneOf(Area.class);

        try {
            for (Map.Entry<Area, Path> source : sources.entrySet()) {
                Path sourcePath = source.getValue().toAbsolutePath().normalize();
                // With NOFOLLOW_LINKS a dangling link still counts as existing, so it reaches the
                // symbolic-link check below instead of being skipped.
                if (!Files.exists(sourcePath, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                if (Files.isSymbolicLink(sourcePath)) {
                    throw new IOException("Cannot back up a symbolic-link root: " + source.getKey());
                }
                // Each area is copied to payload/<directoryName>; the options file ends up at
                // payload/options/options.txt, the path restoreInternal reads back.
                Path areaTarget = stage.resolve(PAYLOAD_DIR).resolve(source.getKey().directoryName);
                if (Files.isDirectory(sourcePath, LinkOption.NOFOLLOW_LINKS)) {
                    FileUtils.copyTree(sourcePath, areaTarget);
                } else if (source.getKey() == Area.OPTIONS) {
                    FileUtils.copyFile(sourcePath, areaTarget.resolve("options.txt"));
                } else {
                    throw new IOException("Backup area is not a directory: " + source.getKey());
                }
                included.add(source.getKey());
            }

            // No source existed, so no backup directory is created and the caller gets an empty
            // result.
            if (included.isEmpty()) {
                FileUtils.deleteTree(stage);
                return Optional.empty();
            }

            // Records are taken from the staged copies, so the hashes describe exactly what
            // validate will later check.
            collectRecords(stage.resolve(PAYLOAD_DIR), records);
            writeManifest(
                    stage.resolve(MANIFEST_FILE),
                    id,
                    createdAt,
                    kind,
                    profile,
                    minecraftVersion,
                    loader,
                    included,
                    records
            );
            // The stage is moved only after its manifest is written, so a directory that list can
            // see always carries a manifest.
            move(stage, destination);
            Descriptor descriptor = new Descriptor(
                    id,
                    createdAt,
                    kind,
                    safe(profile),
                    safe(minecraftVersion),
                    safe(loader),
                    Set.copyOf(included),
                    destination
            );
            // The limit is clamped to 1..100: maxBackups 0 keeps 1 and 250 keeps 100. The id just
            // created is protected from deletion.
            prune(Math.max(1, Math.min(maxBackups, 100)), id);
            Logger.get().debug("Created backup {} with {} files", id, records.size());
            return Optional.of(descriptor);
        } catch (IOException | RuntimeException e) {
            try {
                FileUtils.deleteTree(stage);
            } catch (IOException cleanupError) {
                e.addSuppressed(cleanupError);
            }
            throw e;
        }
    }

    /**
     * Returns backups newest first. Stage directories are excluded, and a directory whose manifest
     * cannot be read is logged and skipped rather than failing the whole listing.
     */
    public List<Descriptor> list() throws IOException {
        if (!Files.isDirectory(storage.backupsDir(), LinkOption.NOFOLLOW_LINKS)) {
            return List.of();
        }
        List<Descriptor> result = new ArrayList<>();
        try (Stream<Path> stream = Files.list(storage.backupsDir())) {
            for (Path directory : stream
                    .filter(path -> Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
                    .filter(path -> !path.getFileName().toString().startsWith(".kmo-stage-"))
                    .toList()) {
                try {
                    result.add(readDescriptor(directory));
                } catch (IOException | RuntimeException e) {
                    Logger.get().warn("Ignoring corrupt backup manifest: {}", directory.getFileName());
                }
            }
        }
        result.sort(Comparator.comparing(Descriptor::createdAt).reversed());
        return List.copyOf(result);
    }

    /**
     * A null or empty area set means every area the backup holds. The backup is validated before
     * anything is written, and the rollback snapshot is taken before the targets change.
     */
    public void restore(
            Descriptor descriptor,
            Path runDirectory,
            Set<Area> requestedAreas,
            String minecraftVersion,
            String loader,
            int maxBackups
    ) throws IOException {
        Objects.requireNonNull(descriptor, "descriptor");
        Set<Area> areas = requestedAreas == null || requestedAreas.isEmpty()
                ? descriptor.areas()
                : EnumSet.copyOf(requestedAreas);
        if (!descriptor.areas().containsAll(areas)) {
            throw new IOException("Backup does not contain all requested areas");
        }

        validate(descriptor.path(), areas);

        // Lets the rollback snapshot fit in beside the existing backups: maxBackups 5 gives min(6,
        // 100) = 6, and 0 gives max(2, 1) = 2. The final prune then returns to the real limit.
        int temporaryLimit = Math.max(2, Math.min(maxBackups + 1, 100));
        // Snapshots the locations the restore is about to overwrite. The result is empty when none
        // of them exist, and then a failed restore cannot be undone.
        Optional<Descriptor> rollback = switch (descriptor.kind()) {
            case LOCAL_INSTANCE -> backupLocal(runDirectory, minecraftVersion, loader, "restore-rollback", temporaryLimit);
            case GLOBAL_DEFAULT -> backupGlobalDefault(minecraftVersion, loader, temporaryLimit);
            case PROFILE -> {
                Path profileDirectory = new ProfileManager(storage).profileDir(descriptor.profile());
                yield backupProfile(profileDirectory, descriptor.profile(), minecraftVersion, loader, temporaryLimit);
            }
        };

        try {
            restoreInternal(descriptor, runDirectory, areas);
        } catch (IOException failure) {
            if (rollback.isPresent()) {
                try {
                    // The rollback covers every area it captured, not only the requested ones.
                    restoreInternal(rollback.get(), runDirectory, rollback.get().areas());
                } catch (IOException rollbackFailure) {
                    failure.addSuppressed(rollbackFailure);
                }
            }
            throw failure;
        }
        // Pruning runs after the try, so a failed prune does not undo a restore that succeeded. It
        // protects the rollback snapshot, or the restored backup when no snapshot was taken.
        prune(Math.max(1, Math.min(maxBackups, 100)), rollback.map(Descriptor::id).orElse(descriptor.id()));
    }

    /**
     * Restores every area of the descriptor without taking another snapshot. The caller must pass
     * a descriptor whose manifest is still readable.
     */
    void rollback(Descriptor descriptor, Path runDirectory) throws IOException {
        validate(descriptor.path(), descriptor.areas());
        restoreInternal(descriptor, runDirectory, descriptor.areas());
    }

    /**
     * Each manifest entry in a requested area must resolve inside the payload through safeResolve,
     * be a regular non-link file, and match its recorded size and hash. Files present in the
     * payload but absent from the manifest are not checked.
     */
    public void validate(Path backupDirectory, Set<Area> requestedAreas) throws IOException {
        Descriptor descriptor = readDescriptor(backupDirectory);
        JsonObject root = readManifest(backupDirectory);
        JsonArray files = root.getAsJsonArray("files");
        for (JsonElement element : files) {
            JsonObject file = element.getAsJsonObject();
            // An unknown area name makes valueOf throw IllegalArgumentException, which is not
            // wrapped in IOException.
            Area area = Area.valueOf(file.get("area").getAsString());
            if (!requestedAreas.contains(area)) {
                continue;
            }
            String relative = file.get("path").getAsString();
            Path payloadFile = FileUtils.safeResolve(backupDirectory.resolve(PAYLOAD_DIR), relative);
            if (!Files.isRegularFile(payloadFile, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(payloadFile)) {
                throw new IOException("Backup file is missing or unsafe: " + relative);
            }
            long expectedSize = file.get("size").getAsLong();
            String expectedHash = file.get("sha256").getAsString();
            // The size test runs first, so on a size mismatch the hash is never computed.
            if (Files.size(payloadFile) != expectedSize || !sha256(payloadFile).equals(expectedHash)) {
                throw new IOException("Backup checksum mismatch: " + relative);
            }
        }
        if (!descriptor.areas().containsAll(requestedAreas)) {
            throw new IOException("Backup manifest does not contain requested areas");
        }
    }

    /**
     * Areas are written one after another, so a failure partway leaves the earlier areas already
     * restored; restore relies on its rollback for that case.
     */
    private void restoreInternal(Descriptor descriptor, Path runDirectory, Set<Area> areas) throws IOException {
        Path payload = descriptor.path().resolve(PAYLOAD_DIR);
        Map<Area, Path> targets = targetsFor(descriptor, runDirectory);
        for (Area area : areas) {
            Path source = payload.resolve(area.directoryName);
            Path target = targets.get(area);
            if (area == Area.OPTIONS) {
                FileUtils.copyFile(source.resolve("options.txt"), target);
            } else {
                // The filter accepts every entry, so the whole payload tree replaces the target.
                FileUtils.replaceTreeAtomically(source, target, (root, path, attributes) -> true);
            }
        }
        Logger.get().debug("Restored backup {} ({})", descriptor.id(), areas);
    }

    /**
     * Must match the source maps in backupLocal, backupGlobalDefault and backupProfile, or a
     * restore writes to different places than the backup read.
     */
    private Map<Area, Path> targetsFor(Descriptor descriptor, Path runDirectory) {
        Map<Area, Path> targets = new EnumMap<>(Area.class);
        switch (descriptor.kind()) {
            case LOCAL_INSTANCE -> {
                Path root = runDirectory.toAbsolutePath().normalize();
                targets.put(Area.OPTIONS, root.resolve("options.txt"));
                targets.put(Area.CONFIG, root.resolve("config"));
                targets.put(Area.RESOURCE_PACKS, root.resolve("resourcepacks"));
            }
            case GLOBAL_DEFAULT -> {
                targets.put(Area.OPTIONS, storage.globalOptionsFile());
                targets.put(Area.CONFIG, storage.modsConfigDir());
                targets.put(Area.RESOURCE_PACKS, storage.resourcePacksDir());
            }
            case PROFILE -> {
                Path profile = new ProfileManager(storage).profileDir(descriptor.profile());
                targets.put(Area.OPTIONS, profile.resolve("options.txt"));
                targets.put(Area.CONFIG, profile.resolve("mods_config"));
                targets.put(Area.RESOURCE_PACKS, profile.resolve("resource_packs"));
            }
        }
        return targets;
    }

    /**
     * Sorts oldest first and deletes from the front until at most maximum remain. When the oldest
     * is the protected id it is moved to the end instead. With maximum 1 and [A protected, B], A
     * moves behind B, and then B is deleted. Backups that list skipped are neither counted nor
     * deleted.
     */
    private void prune(int maximum, String newestId) throws IOException {
        List<Descriptor> backups = new ArrayList<>(list());
        backups.sort(Comparator.comparing(Descriptor::createdAt));
        while (backups.size() > maximum) {
            Descriptor oldest = backups.remove(0);
            if (!oldest.id().equals(newestId) || backups.isEmpty()) {
                FileUtils.deleteTree(oldest.path());
            } else {
                backups.add(oldest);
            }
        }
    }

    /**
     * A missing field makes get return null and the call that follows throw a RuntimeException,
     * which list catches. The descriptor's path is the directory actually read, not a value stored
     * in the manifest.
     */
    private Descriptor readDescriptor(Path directory) throws IOException {
        JsonObject root = readManifest(directory);
        int version = root.get("formatVersion").getAsInt();
        if (version != FORMAT_VERSION) {
            throw new IOException("Unsupported backup format: " + version);
        }
        Set<Area> areas = EnumSet.noneOf(Area.class);
        for (JsonElement element : root.getAsJsonArray("areas")) {
            areas.add(Area.valueOf(element.getAsString()));
        }
        return new Descriptor(
                root.get("id").getAsString(),
                Instant.parse(root.get("createdAt").getAsString()),
                Kind.valueOf(root.get("kind").getAsString()),
                root.get("profile").getAsString(),
                root.get("minecraftVersion").getAsString(),
                root.get("loader").getAsString(),
                Set.copyOf(areas),
                directory
        );
    }

    /**
     * Parse errors are rethrown as IOException, and a manifest that is a symbolic link is treated
     * as missing.
     */
    private static JsonObject readManifest(Path directory) throws IOException {
        Path manifest = directory.resolve(MANIFEST_FILE);
        if (!Files.isRegularFile(manifest, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(manifest)) {
            throw new IOException("Backup manifest is missing");
        }
        try {
            return JsonParser.parseString(Files.readString(manifest)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("Backup manifest is corrupt", e);
        }
    }

    /**
     * Null text fields are stored as empty strings, matching the values create puts in its
     * Descriptor.
     */
    private static void writeManifest(
            Path manifest,
            String id,
            Instant createdAt,
            Kind kind,
            String profile,
            String minecraftVersion,
            String loader,
            Set<Area> areas,
            List<FileRecord> records
    ) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("formatVersion", FORMAT_VERSION);
        root.addProperty("id", id);
        root.addProperty("createdAt", createdAt.toString());
        root.addProperty("kind", kind.name());
        root.addProperty("profile", safe(profile));
        root.addProperty("minecraftVersion", safe(minecraftVersion));
        root.addProperty("loader", safe(loader));
        JsonArray areaArray = new JsonArray();
        // Sorted in enum declaration order, so manifests list the areas in the same order every
        // time.
        areas.stream().sorted().forEach(area -> areaArray.add(area.name()));
        root.add("areas", areaArray);
        JsonArray fileArray = new JsonArray();
        for (FileRecord record : records) {
            JsonObject file = new JsonObject();
            file.addProperty("area", record.area.name());
            file.addProperty("path", record.path);
            file.addProperty("size", record.size);
            file.addProperty("sha256", record.sha256);
            fileArray.add(file);
        }
        root.add("files", fileArray);
        FileUtils.atomicWriteString(manifest, GSON.toJson(root));
    }

    /**
     * The first path component selects the area: payload/config/sub/a.json becomes CONFIG with
     * path "config/sub/a.json". Backslashes become slashes, so manifest paths look the same on
     * every platform. Records are sorted by path.
     */
    private static void collectRecords(Path payload, List<FileRecord> records) throws IOException {
        try (Stream<Path> stream = Files.walk(payload)) {
            for (Path file : stream
                    .filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                    .toList()) {
                if (Files.isSymbolicLink(file)) {
                    throw new IOException("Backup payload contains a symbolic link");
                }
                Path relative = payload.relativize(file);
                Area area = Area.fromDirectory(relative.getName(0).toString());
                records.add(new FileRecord(
                        area,
                        relative.toString().replace('\\', '/'),
                        Files.size(file),
                        sha256(file)
                ));
            }
        }
        records.sort(Comparator.comparing(FileRecord::path));
    }

    /**
     * Streams the file in 8 KB chunks and returns 64 lowercase hex characters for the 32-byte
     * digest.
     */
    private static String sha256(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so reaching this branch is an
            // environment error and not an I/O error.
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
        try (InputStream input = Files.newInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Tries an atomic rename first and falls back to a plain move when the file system cannot do
     * one atomically.
     */
    private static void move(Path source, Path destination) throws IOException {
        try {
            Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(source, destination);
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    public enum Kind {
        LOCAL_INSTANCE,
        GLOBAL_DEFAULT,
        PROFILE
    }

    /**
     * directoryName is the payload subfolder for the area; fromDirectory maps a subfolder name
     * back to its area.
     */
    public enum Area {
        OPTIONS("options"),
        CONFIG("config"),
        RESOURCE_PACKS("resource_packs");

        private final String directoryName;

        Area(String directoryName) {
            this.directoryName = directoryName;
        }

        static Area fromDirectory(String directory) throws IOException {
            for (Area area : values()) {
                if (area.directoryName.equals(directory)) {
                    return area;
                }
            }
            throw new IOException("Unknown backup area directory: " + directory);
        }
    }

    /**
     * path is the backup's own directory, the one holding manifest.json and payload.
     */
    public record Descriptor(
            String id,
            Instant createdAt,
            Kind kind,
            String profile,
            String minecraftVersion,
            String loader,
            Set<Area> areas,
            Path path
    ) {
    }

    /**
     * One manifest entry: path is relative to the payload with forward slashes, and sha256 is
     * lowercase hex.
     */
    private record FileRecord(Area area, String path, long size, String sha256) {
    }
}
