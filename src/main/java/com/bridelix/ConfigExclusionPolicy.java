/*
 * Decides, for each path met while copying a config tree, whether it is copied. The root is always
 * kept. A path is dropped if any part of it is a runtime directory name, if its name is a known
 * launcher or account file or contains a sensitive word, if it has a temporary or log extension,
 * or if it is a regular file over 64 MiB. All name checks use Locale.ROOT lower-casing, so
 * differences in case do not change the outcome.
 */
package com.bridelix;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Locale;
import java.util.Set;

/** Filters runtime, sensitive and oversized files and directories that should not be copied. */
public final class ConfigExclusionPolicy implements FileUtils.CopyFilter {
    /**
     * 64 MiB, that is 67,108,864 bytes.
     */
    private static final long MAX_CONFIG_FILE_BYTES = 64L * 1024L * 1024L;
    /**
     * Matched against every part of the relative path, including the last one, so a file named
     * just cache is dropped too.
     */
    private static final Set<String> EXCLUDED_DIRECTORIES = Set.of(
            "logs", "log", "crash-reports", "crash_reports", "cache", "caches", "tmp",
            "temp", "sessions", "session", "browser", "webcache", "runtime");
    private static final Set<String> EXCLUDED_FILE_NAMES = Set.of(
            "session.lock", "launcher_accounts.json", "launcher_profiles.json",
            "client_token.json", "access_tokens.json", "credentials.json", "cookies.sqlite");
    /**
     * Matched as suffixes of the lower-cased name, so options.txt.bak and Crash.LOG are both
     * rejected, while latest.log.gz ends in .gz and is kept.
     */
    private static final Set<String> EXCLUDED_EXTENSIONS = Set.of(
            ".log", ".lock", ".tmp", ".temp", ".bak", ".dmp", ".crash", ".pid");

    @Override
    public boolean include(final Path sourceRoot, final Path path,
                           final BasicFileAttributes attributes) throws IOException {
        // The root is kept before relativize, which would give an empty path for it.
        if (path.equals(sourceRoot)) return true;

        // For example, with root config and path config/mod/Logs/a.json the parts are mod, logs
        // and a.json, and logs rejects the path.
        final Path relative = sourceRoot.relativize(path);
        for (final Path part : relative) {
            final String component = part.toString().toLowerCase(Locale.ROOT);
            if (EXCLUDED_DIRECTORIES.contains(component)) return false;
        }

        final String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        if (EXCLUDED_FILE_NAMES.contains(name) || containsSensitiveName(name)) return false;
        for (final String extension : EXCLUDED_EXTENSIONS) {
            if (name.endsWith(extension)) return false;
        }
        // Only regular files are measured, so directories pass this test whatever size they
        // report.
        if (attributes.isRegularFile() && attributes.size() > MAX_CONFIG_FILE_BYTES) {
            Logger.get().warn("Skipping oversized config file: {}", relative);
            return false;
        }
        return true;
    }

    /**
     * These are substring tests, so a name such as tokenizer.json is excluded as well.
     */
    private static boolean containsSensitiveName(final String name) {
        return name.contains("token") || name.contains("credential")
                || name.contains("password") || name.contains("secret")
                || name.contains("cookie") || name.contains("oauth");
    }
}
