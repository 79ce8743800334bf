package com.bridelix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ResourcePackCompat's check and ResourcePackFilter's reading and filtering of the pack line. */
class ResourcePackTest {
    @TempDir
    Path dir;

    private ResourcePackCompat.Status folder(String name, String mcmeta) throws Exception {
        if (mcmeta != null) {
            ClientRun.write(dir.resolve(name).resolve("pack.mcmeta"), mcmeta);
        }
        Files.createDirectories(dir.resolve(name));
        return ResourcePackCompat.check(dir.resolve(name), "1.21.1").status();
    }

    @Test
    void checkComparesPackFormatsAndNeverThrows() throws Exception {
        Path zip = dir.resolve("Pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("pack.mcmeta"));
            out.write("{\"pack\":{\"pack_format\":18,\"supported_formats\":[15,40]}}".getBytes());
        }
        assertEquals(ResourcePackCompat.Status.COMPATIBLE, ResourcePackCompat.check(zip, "1.21.1").status());
        assertEquals(ResourcePackCompat.Status.COMPATIBLE, folder("Equal", "{\"pack\":{\"pack_format\":34}}"));
        assertEquals(ResourcePackCompat.Status.COMPATIBLE,
            folder("Range", "{\"pack\":{\"pack_format\":1,\"supported_formats\":{\"min_inclusive\":30,\"max_inclusive\":34}}}"));
        assertEquals(ResourcePackCompat.Status.COMPATIBLE,
            folder("Number", "{\"pack\":{\"pack_format\":1,\"supported_formats\":34}}"));
        ResourcePackCompat.Result other = ResourcePackCompat.check(dir.resolve("Equal"), "1.20.1");
        assertEquals(new ResourcePackCompat.Result(ResourcePackCompat.Status.INCOMPATIBLE,
            "pack format 34, Minecraft 1.20.1 uses 15"), other);
        assertEquals(ResourcePackCompat.Status.MISSING_METADATA, folder("Empty", null));
        assertEquals(ResourcePackCompat.Status.UNREADABLE_METADATA, folder("Bad", "{\"pack\":"));
        Files.writeString(dir.resolve("Broken.zip"), "not a zip");
        assertEquals(ResourcePackCompat.Status.UNREADABLE_METADATA, ResourcePackCompat.check(dir.resolve("Broken.zip"), "1.21.1").status());
        assertEquals(ResourcePackCompat.Status.UNKNOWN_VERSION, ResourcePackCompat.check(dir.resolve("Equal"), "9.9").status());
    }

    @Test
    void filterDropsOnlyMissingFilePacksAndOtherwiseChangesNothing() throws Exception {
        ClientRun.write(dir.resolve("resourcepacks/Here.zip"), "zip");
        String options = "lang:en_us\r\nresourcePacks:[\"vanilla\", \"file/Here.zip\"]\r\nfov:0.0\r\n";
        assertEquals(List.of("vanilla", "file/Here.zip"), ResourcePackFilter.readPackIds(options));
        assertEquals(List.of(), ResourcePackFilter.readPackIds("lang:en_us\n"));
        assertEquals(new ResourcePackFilter.Result(options, List.of()), ResourcePackFilter.filterResourcePacks(options, dir));
        ResourcePackFilter.Result filtered = ResourcePackFilter.filterResourcePacks(
            "resourcePacks:[\"vanilla\",\"file/Gone=1.zip\",\"fabric\",\"file/Here.zip\"]\nfov:0.0\n", dir);
        assertEquals("resourcePacks:[\"vanilla\",\"fabric\",\"file/Here.zip\"]\nfov:0.0\n", filtered.filteredContent());
        assertEquals(List.of("Gone=1.zip"), filtered.missingPacks());
    }
}
