package me.shedaniel.clothconfig2.api;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Replacement for Cloth Config's ConfigBuilder: collects categories and builds the config screen. */
public class ConfigBuilder {
    private final List<ConfigCategory> categories = new ArrayList<>();
    private Screen parent;
    private Component title = Component.literal("Config");
    private Runnable savingRunnable = () -> {};
    private boolean globalized;
    private boolean alwaysShowTabs;

    public static ConfigBuilder create() {
        return new ConfigBuilder();
    }

    public ConfigBuilder setParentScreen(Screen parent) {
        this.parent = parent;
        return this;
    }

    public ConfigBuilder setTitle(Component title) {
        this.title = title;
        return this;
    }

    public ConfigBuilder setSavingRunnable(Runnable savingRunnable) {
        this.savingRunnable = savingRunnable;
        return this;
    }

    /** Scrolling is not animated in the stand-in client; kept for the caller. */
    public ConfigBuilder setShouldListSmoothScroll(boolean smooth) {
        return this;
    }

    /**
     * Ignores its argument, like the list setting above; Cloth Config keeps it for tab scrolling.
     */
    public ConfigBuilder setShouldTabsSmoothScroll(boolean smooth) {
        return this;
    }

    public ConfigBuilder setGlobalized(boolean globalized) {
        this.globalized = globalized;
        return this;
    }

    public ConfigBuilder setAlwaysShowTabs(boolean alwaysShowTabs) {
        this.alwaysShowTabs = alwaysShowTabs;
        return this;
    }

    public ConfigEntryBuilder entryBuilder() {
        return new ConfigEntryBuilder();
    }

    public ConfigCategory getOrCreateCategory(Component name) {
        for (ConfigCategory category : categories) {
            if (category.getName().getString().equals(name.getString())) {
                return category;
            }
        }
        ConfigCategory category = new ConfigCategory(name);
        categories.add(category);
        return category;
    }

    /**
     * Builds even with no categories, where Cloth Config throws.
     */
    public Screen build() {
        if (globalized) {
            ConfigCategory all = new ConfigCategory(title);
            categories.forEach(category -> category.getEntries().forEach(all::addEntry));
            return new ClothConfigScreen(parent, title, List.of(all), alwaysShowTabs, savingRunnable);
        }
        return new ClothConfigScreen(parent, title, categories, alwaysShowTabs || categories.size() > 1, savingRunnable);
    }
}
