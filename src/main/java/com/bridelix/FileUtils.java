/*
 * Static filesystem helpers that refuse symbolic links, keep resolved paths inside a given root,
 * and replace destinations by writing to a hidden sibling and then moving it into place. Paths are
 * made absolute and normalized before use. copyTree walks a source, asks a CopyFilter about each
 * entry and hands each accepted file to copyFile. The two tree-swapping methods build a staged
 * sibling directory with copyTree, then exchange it with the target through moveReplacing, keeping
 * the old tree aside until the swap succeeds. The only shared state is the constant INCLUDE_ALL
 * filter.
 */
package com.bridelix;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Stream;

public final class FileUtils {
    /**
     * Accepts every entry; used by the two-argument copyTree and by overlayTreeAtomically to copy
     * the existing target unfiltered.
     */
    private static final CopyFilter INCLUDE_ALL = (root, path, attributes) -> true;

    private FileUtils() {
        // Throwing here makes even a reflective instantiation fail, not just ordinary
        // construction.
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * Called with the normalized source root, the entry being visited and its attributes as read
     * without following links. Returning false skips a file, or for a directory its whole subtree.
     * When the source root is a directory, the filter is asked about that root too.
     */
    @FunctionalInterface
    public interface CopyFilter {
        boolean include(Path sourceRoot, Path sourcePath, BasicFileAttributes attributes)
                throws IOException;
    }

    /**
     * Existing directories are accepted, and missing parents are created as well.
     */
    public static void createDirectories(Path directory) throws IOException {
        Files.createDirectories(normalize(directory));
    }

    /**
     * Rejects absolute input and any input that normalizes to a place outside root. With root
     * /data, "a/../b" gives /data/b, while "a/../../etc" normalizes to /etc and fails. startsWith
     * compares whole name elements, so /data2 is not treated as inside /data. Syntax errors from
     * Path.of arrive as a RuntimeException and are rethrown as IOException.
     */
    public static Path safeResolve(Path root, String relative) throws IOException {
        Objects.requireNonNull(relative, "relative");
        Path normalizedRoot = normalize(root);
        Path supplied;
        try {
            supplied = Path.of(relative);
        } catch (RuntimeException exception) {
            throw new IOException("Invalid relative path", exception);
        }
        if (supplied.isAbsolute()) {
            throw new IOException("Absolute paths are not allowed: " + relative);
        }
        Path result = normalizedRoot.resolve(supplied).normalize();
        if (!result.startsWith(normalizedRoot)) {
            throw new IOException("Path leaves the allowed root: " + relative);
        }
        return result;
    }

    /**
     * Writes content as UTF-8 to a hidden, uniquely named temporary file in the target's own
     * directory, then moves it over the target, so the target is replaced in one move rather than
     * written in place. Null content yields an empty file.
     */
    public static void atomicWriteString(Path destination, String content) throws IOException {
        Path target = normalize(destination);
        Path parent = target.getParent();
        // getParent is null only for a file-system root such as /, which cannot be replaced this
        // way.
        if (parent == null) {
            throw new IOException("Destination has no parent: " + target);
        }
        Files.createDirectories(parent);
        Path temporary =
                parent.resolve("." + target.getFileName() + ".kmo-" + UUID.randomUUID() + ".tmp");
        try {
            Files.writeString(temporary, content == null ? "" : content, StandardCharsets.UTF_8);
            moveReplacing(temporary, target);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Copies one regular file through a temporary sibling and moveReplacing, like
     * atomicWriteString. The symbolic-link test comes first so a link gets its own message rather
     * than the generic non-regular one.
     */
    public static void copyFile(Path source, Path destination) throws IOException {
        Path sourcePath = normalize(source);
        Path target = normalize(destination);
        if (Files.isSymbolicLink(sourcePath)) {
            throw new IOException("Symbolic links are not copied: " + sourcePath.getFileName());
        }
        if (!Files.isRegularFile(sourcePath, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Source is not a regular file: " + sourcePath);
        }
        // Files.mismatch returns -1 when both files hold the same bytes. The target is then left
        // untouched, so repeated tree copies skip unchanged files.
        if (Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
                && Files.mismatch(sourcePath, target) == -1L) {
            return;
        }

        Path parent = target.getParent();
        if (parent == null) {
            throw new IOException("Destination has no parent: " + target);
        }
        Files.createDirectories(parent);
        Path temporary =
                parent.resolve("." + target.getFileName() + ".kmo-" + UUID.randomUUID() + ".tmp");
        try {
            // REPLACE_EXISTING here concerns only the temporary name; the real target is replaced
            // solely by the move below.
            Files.copy(
                    sourcePath,
                    temporary,
                    StandardCopyOption.REPLACE_EXISTING,
                    LinkOption.NOFOLLOW_LINKS);
            moveReplacing(temporary, target);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    public static void copyTree(Path source, Path destination) throws IOException {
        copyTree(source, destination, INCLUDE_ALL);
    }

    /**
     * A regular-file source is copied as one file to destination after the filter is asked about
     * it. For a directory, destination is created first, even if the filter then rejects the root.
     * The walk then mirrors each accepted directory and file beneath it. Destination entries
     * absent from the source are never removed.
     */
    public static void copyTree(Path source, Path destination, CopyFilter filter)
            throws IOException {
        Objects.requireNonNull(filter, "filter");
        Path sourceRoot = normalize(source);
        Path destinationRoot = normalize(destination);
        if (Files.isSymbolicLink(sourceRoot)) {
            throw new IOException("Symbolic-link roots are not copied: " + sourceRoot);
        }
        if (!Files.exists(sourceRoot, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Source tree does not exist: " + sourceRoot);
        }
        if (Files.isRegularFile(sourceRoot, LinkOption.NOFOLLOW_LINKS)) {
            BasicFileAttributes attributes =
                    Files.readAttributes(
                            sourceRoot, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (filter.include(sourceRoot, sourceRoot, attributes)) {
                copyFile(sourceRoot, destinationRoot);
            }
            return;
        }

        Files.createDirectories(destinationRoot);
        Files.walkFileTree(
                sourceRoot,
                new SimpleFileVisitor<>() {
                    @Override
                    public FileVisitResult preVisitDirectory(
                            Path directory, BasicFileAttributes attributes) throws IOException {
                        // walkFileTree does not follow links by default, so a link reaches these
                        // callbacks as an entry whose attributes report a link; it aborts the copy
                        // instead of being skipped.
                        rejectLink(directory, attributes);
                        if (!filter.include(sourceRoot, directory, attributes)) {
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                        // For the source root, relativize yields an empty path, so the root maps
                        // to destinationRoot itself.
                        Path target = resolveRelative(sourceRoot, destinationRoot, directory);
                        Files.createDirectories(target);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attributes)
                            throws IOException {
                        rejectLink(file, attributes);
                        if (filter.include(sourceRoot, file, attributes)) {
                            copyFile(file, resolveRelative(sourceRoot, destinationRoot, file));
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(Path file, IOException error)
                            throws IOException {
                        // Any unreadable entry aborts the whole walk, and the message names the
                        // entry relative to the source root.
                        throw new IOException(
                                "Failed to copy entry: " + sourceRoot.relativize(file), error);
                    }
                });
    }

    /**
     * Copies the filtered source into a hidden stage sibling, moves any existing target aside to a
     * previous sibling, moves the stage into place and deletes the old tree. Both siblings share
     * one random nonce, so separate calls on the same target use distinct names. If the old tree
     * was moved aside and the target is now missing, the catch moves it back and attaches a failed
     * rollback as a suppressed exception.
     */
    public static void replaceTreeAtomically(Path source, Path destination, CopyFilter filter)
            throws IOException {
        Path target = normalize(destination);
        Path parent = target.getParent();
        if (parent == null) {
            throw new IOException("Destination has no parent: " + target);
        }
        Files.createDirectories(parent);
        String nonce = UUID.randomUUID().toString();
        Path stage = parent.resolve("." + target.getFileName() + ".kmo-stage-" + nonce);
        Path previous = parent.resolve("." + target.getFileName() + ".kmo-previous-" + nonce);
        boolean previousMoved = false;
        try {
            copyTree(source, stage, filter);
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                moveReplacing(target, previous);
                previousMoved = true;
            }
            moveReplacing(stage, target);
            // A failure while deleting the old tree is still thrown to the caller, although the
            // new tree is already in place. The catch then skips rollback because the target
            // exists.
            if (previousMoved) {
                deleteTree(previous);
            }
        } catch (IOException failure) {
            if (previousMoved
                    && !Files.exists(target, LinkOption.NOFOLLOW_LINKS)
                    && Files.exists(previous, LinkOption.NOFOLLOW_LINKS)) {
                try {
                    moveReplacing(previous, target);
                } catch (IOException rollbackFailure) {
                    failure.addSuppressed(rollbackFailure);
                }
            }
            throw failure;
        } finally {
            // The stage is gone after a successful move, so this only clears a partial copy. The
            // old tree is removed only while something sits at the target, so a failed rollback
            // leaves it on disk as the only copy.
            deleteTreeQuietly(stage);
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                deleteTreeQuietly(previous);
            }
        }
    }

    /**
     * Performs the same swap as replaceTreeAtomically, but the stage starts as an unfiltered copy
     * of the current target, and the filtered source is then copied over it. Entries only in the
     * target survive, and entries in both take the source's bytes. When no target exists, the
     * stage starts empty.
     */
    public static void overlayTreeAtomically(Path source, Path destination, CopyFilter filter)
            throws IOException {
        Path target = normalize(destination);
        Path parent = target.getParent();
        if (parent == null) {
            throw new IOException("Destination has no parent: " + target);
        }
        Files.createDirectories(parent);
        String nonce = UUID.randomUUID().toString();
        Path stage = parent.resolve("." + target.getFileName() + ".kmo-overlay-" + nonce);
        Path previous = parent.resolve("." + target.getFileName() + ".kmo-previous-" + nonce);
        boolean previousMoved = false;
        try {
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                copyTree(target, stage, INCLUDE_ALL);
            } else {
                Files.createDirectories(stage);
            }
            copyTree(source, stage, filter);
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                moveReplacing(target, previous);
                previousMoved = true;
            }
            moveReplacing(stage, target);
            if (previousMoved) {
                deleteTree(previous);
            }
        } catch (IOException failure) {
            if (previousMoved
                    && !Files.exists(target, LinkOption.NOFOLLOW_LINKS)
                    && Files.exists(previous, LinkOption.NOFOLLOW_LINKS)) {
                try {
                    moveReplacing(previous, target);
                } catch (IOException rollbackFailure) {
                    failure.addSuppressed(rollbackFailure);
                }
            }
            throw failure;
        } finally {
            deleteTreeQuietly(stage);
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                deleteTreeQuietly(previous);
            }
        }
    }

    /**
     * Deletes depth-first: each file on visit, and each directory in postVisitDirectory once its
     * contents are gone. A symbolic link, whether it is the root or inside the tree, is removed as
     * a link because the walk does not follow links. A missing root returns quietly.
     */
    public static void deleteTree(Path root) throws IOException {
        Path normalized = normalize(root);
        if (!Files.exists(normalized, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        if (Files.isSymbolicLink(normalized)) {
            Files.deleteIfExists(normalized);
            return;
        }
        if (Files.isRegularFile(normalized, LinkOption.NOFOLLOW_LINKS)) {
            Files.deleteIfExists(normalized);
            return;
        }
        Files.walkFileTree(
                normalized,
                new SimpleFileVisitor<>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attributes)
                            throws IOException {
                        Files.deleteIfExists(file);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(Path file, IOException error)
                            throws IOException {
                        // Errors are rethrown, so deletion stops at the first failure and may
                        // leave part of the tree behind.
                        throw error;
                    }

                    @Override
                    public FileVisitResult postVisitDirectory(Path directory, IOException error)
                            throws IOException {
                        if (error != null) {
                            throw error;
                        }
                        Files.deleteIfExists(directory);
                        return FileVisitResult.CONTINUE;
                    }
                });
    }

    /**
     * Returns false if either path is missing and throws if either is a link. Two regular files
     * are compared by bytes. Two directories are compared by relative entry names, then entry
     * kinds and file bytes. Two trees each holding a/x.txt with equal bytes match, but an extra
     * empty directory on one side changes the key set and returns false.
     */
    public static boolean contentEquals(Path first, Path second) throws IOException {
        Path left = normalize(first);
        Path right = normalize(second);
        if (!Files.exists(left, LinkOption.NOFOLLOW_LINKS)
                || !Files.exists(right, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        if (Files.isSymbolicLink(left) || Files.isSymbolicLink(right)) {
            throw new IOException("Symbolic links cannot be compared");
        }
        boolean leftFile = Files.isRegularFile(left, LinkOption.NOFOLLOW_LINKS);
        boolean rightFile = Files.isRegularFile(right, LinkOption.NOFOLLOW_LINKS);
        // Exactly one regular file means a file against a directory or other type, which never
        // matches.
        if (leftFile || rightFile) {
            return leftFile && rightFile && Files.mismatch(left, right) == -1L;
        }
        // Paths that are neither regular files nor directories are never reported equal.
        if (!Files.isDirectory(left, LinkOption.NOFOLLOW_LINKS)
                || !Files.isDirectory(right, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        Map<String, Path> leftEntries = treeEntries(left);
        Map<String, Path> rightEntries = treeEntries(right);
        if (!leftEntries.keySet().equals(rightEntries.keySet())) {
            return false;
        }
        for (String relative : leftEntries.keySet()) {
            Path leftEntry = leftEntries.get(relative);
            Path rightEntry = rightEntries.get(relative);
            boolean leftEntryFile = Files.isRegularFile(leftEntry, LinkOption.NOFOLLOW_LINKS);
            // Subdirectories pass here because only regular-or-not is compared; their contents are
            // covered by their own entries in the map.
            boolean rightEntryFile = Files.isRegularFile(rightEntry, LinkOption.NOFOLLOW_LINKS);
            if (leftEntryFile != rightEntryFile) {
                return false;
            }
            if (leftEntryFile && Files.mismatch(leftEntry, rightEntry) != -1L) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps each entry's path relative to root, written with the platform separator, to its full
     * path; the TreeMap keeps the keys sorted. toList materializes the walk inside the try so the
     * stream is closed afterwards. Files.walk does not follow links, so the link check sees them.
     */
    private static Map<String, Path> treeEntries(Path root) throws IOException {
        Map<String, Path> result = new TreeMap<>();
        try (Stream<Path> stream = Files.walk(root)) {
            for (Path entry : stream.toList()) {
                if (entry.equals(root)) {
                    continue;
                }
                if (Files.isSymbolicLink(entry)) {
                    throw new IOException("Symbolic link in compared tree");
                }
                result.put(root.relativize(entry).toString(), entry);
            }
        }
        return result;
    }

    /**
     * A symbolic link to a file yields false because links are not followed.
     */
    public static boolean isRegularFile(Path path) {
        return Files.isRegularFile(normalize(path), LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * Tries an atomic move and, only when the file system reports that as unsupported, repeats it
     * as a plain replacing move, which is not atomic.
     */
    private static void moveReplacing(Path source, Path destination) throws IOException {
        try {
            Files.move(
                    source,
                    destination,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(source, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Maps a source entry to the same relative place under destinationRoot and checks that it
     * stays there. With source /s, destination /d and entry /s/a/b, the result is /d/a/b.
     */
    private static Path resolveRelative(Path sourceRoot, Path destinationRoot, Path sourceEntry)
            throws IOException {
        Path relative = sourceRoot.relativize(sourceEntry);
        Path resolved = destinationRoot.resolve(relative).normalize();
        if (!resolved.startsWith(destinationRoot)) {
            throw new IOException("Resolved copy target escaped destination root: " + relative);
        }
        return resolved;
    }

    private static void rejectLink(Path path, BasicFileAttributes attributes) throws IOException {
        // Checks both the walker's attributes and a fresh lookup on the path.
        if (attributes.isSymbolicLink() || Files.isSymbolicLink(path)) {
            throw new IOException("Symbolic links are not copied: " + path.getFileName());
        }
    }

    /**
     * Rejects null with a NullPointerException, resolves relative paths against the working
     * directory and removes . and .. lexically without resolving links, so x/../y becomes the
     * working directory plus y.
     */
    private static Path normalize(Path path) {
        return Objects.requireNonNull(path, "path").toAbsolutePath().normalize();
    }

    /**
     * Swallows failures so that cleanup in finally blocks cannot replace the exception already
     * propagating.
     */
    private static void deleteTreeQuietly(Path path) {
        try {
            deleteTree(path);
        } catch (IOException ignored) {
        }
    }
}
