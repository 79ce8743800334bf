package net.minecraft.client;

import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.repository.PackRepository;

/** Stand-in for Minecraft's Options: reads the language and the resource packs from options.txt. */
public class Options {
    public String languageCode = "en_us";
    public List<String> resourcePacks = new ArrayList<>();
    private final File optionsFile;

    /**
     * The client argument is ignored.
     */
    public Options(Minecraft minecraft, File gameDirectory) {
        this.optionsFile = new File(gameDirectory, "options.txt");
        load();
    }

    /**
     * Only the lang and resourcePacks lines are read; every other option in options.txt is
     * ignored, unlike Minecraft's Options.
     */
    public void load() {
        if (!optionsFile.isFile()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(optionsFile.toPath())) {
                if (line.startsWith("lang:")) {
                    languageCode = line.substring("lang:".length());
                } else if (line.startsWith("resourcePacks:")) {
                    resourcePacks = new ArrayList<>();
                    JsonParser.parseString(line.substring("resourcePacks:".length())).getAsJsonArray()
                        .forEach(id -> resourcePacks.add(id.getAsString()));
                }
            }
            Minecraft.LOGGER.info("Options loaded from options.txt: lang {}, resource packs {}", languageCode, resourcePacks);
        } catch (IOException | RuntimeException e) {
            Minecraft.LOGGER.error("Failed to load options", e);
        }
    }

    public void loadSelectedResourcePacks(PackRepository repository) {
        repository.setSelected(resourcePacks);
    }
}
