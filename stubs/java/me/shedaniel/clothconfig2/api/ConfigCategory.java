package me.shedaniel.clothconfig2.api;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.clothconfig2.gui.ConfigListEntry;
import net.minecraft.network.chat.Component;

/** Replacement for Cloth Config's category: one tab of entries. */
public class ConfigCategory {
    private final Component name;
    private final List<ConfigListEntry<?>> entries = new ArrayList<>();

    ConfigCategory(Component name) {
        this.name = name;
    }

    public Component getName() {
        return name;
    }

    public List<ConfigListEntry<?>> getEntries() {
        return entries;
    }

    public ConfigCategory addEntry(ConfigListEntry<?> entry) {
        entries.add(entry);
        return this;
    }
}
