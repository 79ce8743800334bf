package com.bridelix;

import net.minecraft.client.Minecraft;

/**
 * Applies loaded settings to the running client immediately where supported.
 *
 * <p>{@code Options#load()} reloads the serialized options from disk. Resource packs and language are
 * reloaded only when those categories were part of the selected profile, so unrelated categories are
 * never pulled into an apply operation.</p>
 *
 * <p>Mod configs are not hot-reloaded; when that category is selected the result reports that a
 * restart may be needed.</p>
 */
public final class LiveSettingsApplier {

    /** Summary of live client changes performed after loading a profile. */
    public record Result(boolean optionsReloaded, boolean resourcesReloaded, boolean restartRequiredForModConfigs) {}

    private LiveSettingsApplier() {
        throw new UnsupportedOperationException("Utility class");
    }

    /** Apply the currently in-memory settings to the client. */
    public static Result apply(final ModSettings settings) {
        // Without settings nothing is applied, and a restart is reported as needed.
        if (settings == null) return new Result(false, false, true);
        final Minecraft client = Minecraft.getInstance();
        // With no client or options, nothing is applied; a restart is reported only when mod
        // configs are selected.
        if (client == null || client.options == null) {
            return new Result(false, false, settings.isModsConfig());
        }

        try {
            // The language is read before load() so a change from disk can be detected afterwards.
            final String oldLanguage = client.options.languageCode;
            client.options.load();
            final String newLanguage = client.options.languageCode;
            // A language change only counts when the language category was selected and the loaded
            // code differs from the previous one.
            final boolean languageChanged = settings.isLanguage()
                    && newLanguage != null
                    && !newLanguage.equals(oldLanguage);
            if (languageChanged) {
                client.getLanguageManager().setSelected(newLanguage);
            }

            // Resource packs are re-activated only when both the category and auto-activation are
            // enabled: the packs just loaded into the options are selected in the repository.
            final boolean resourcePacksChanged = settings.isResourcePacks()
                    && settings.isAutoActivateResourcePacks();
            if (resourcePacksChanged) {
                client.options.loadSelectedResourcePacks(client.getResourcePackRepository());
            }

            // One resource reload covers both a language change and a pack change.
            final boolean reloadedResources = languageChanged || resourcePacksChanged;
            if (reloadedResources) {
                client.reloadResourcePacks();
            }

            Logger.get().debug(
                    "Live apply: languageChanged={}, resourceReload={}, restartRequired={}",
                    languageChanged, reloadedResources, settings.isModsConfig());
            return new Result(true, reloadedResources, settings.isModsConfig());
        } catch (RuntimeException error) {
            Logger.get().error("Live option application failed", error);
            // On any runtime failure the result reports nothing applied and a restart required.
            return new Result(false, false, true);
        }
    }
}
