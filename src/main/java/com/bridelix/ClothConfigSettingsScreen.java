/*
 * Builds a Cloth Config screen with four tabs: basic options, data sections, advanced options and
 * an info page. Each editable entry starts from a getter on the passed settings object and, when
 * the player saves, writes back through the matching setter. After those per-entry writes, the
 * saving runnable calls settings.save() once and logs it. The class cannot be instantiated;
 * callers use the static build method, which returns a new screen that goes back to parent on
 * close.
 */
package com.bridelix;

import me.shedaniel.clothconfig2.api.ConfigBuilder;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.api.ConfigEntryBuilder;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Cloth Config based settings screen.
 */
public final class ClothConfigSettingsScreen {

    /**
     * Throws so the static-only builder cannot be instantiated, even through reflection.
     */
    private ClothConfigSettingsScreen() {
        throw new UnsupportedOperationException("Builder class");
    }

    /**
     * Every current value is read from settings here, at build time, so the entries show the state
     * at the moment the screen is opened. Changes reach settings only through the save consumers
     * when the player saves, so closing without saving leaves settings as it was.
     */
    public static Screen build(final Screen parent, final ConfigManager configManager, final ModSettings settings) {
        final ConfigBuilder builder = ConfigBuilder.create()
                .setParentScreen(parent)
                .setTitle(Component.translatable("text.bridelix.settings.title"));

        // Cloth Config runs this after all entries have pushed their values through their save
        // consumers, so settings.save() sees the new values rather than a partly updated state.
        builder.setSavingRunnable(() -> {
            settings.save();
            Logger.get().info("Mod settings saved via Cloth Config.");
        });

        // Smooth scrolling is turned on for the entry list and the tab bar, and the tabs are kept
        // visible. Globalized mode is off, so each category stays on its own tab.
        builder.setShouldListSmoothScroll(true);
        builder.setShouldTabsSmoothScroll(true);
        builder.setGlobalized(false);
        builder.setAlwaysShowTabs(true);

        // One entry builder serves every category; each start call returns a fresh entry builder
        // whose build() yields the entry to add.
        final ConfigEntryBuilder entryBuilder = builder.entryBuilder();

        // ── Basic Settings ─────────────────────────────────────────────────
        final ConfigCategory basicCat = builder.getOrCreateCategory(
                Component.translatable("text.bridelix.category.basic"));

        // Description entries hold no value and have no save consumer, so they only show
        // translated text above the toggles.
        basicCat.addEntry(entryBuilder.startTextDescription(
                Component.translatable("text.bridelix.category.basic.description")).build());

        // The default value is what Cloth's reset button restores. It is set here independently of
        // the settings object's own defaults, so keep the two in line when changing either.
        basicCat.addEntry(entryBuilder.startBooleanToggle(
                Component.translatable("text.bridelix.section.auto_load"),
                settings.isAutoLoad())
            .setDefaultValue(true)
            .setTooltip(Component.translatable("text.bridelix.tooltip.auto_load"))
            .setSaveConsumer(settings::setAutoLoad)
            .build());

        // Unlike the neighbouring toggles in this tab, this one resets to false.
        basicCat.addEntry(entryBuilder.startBooleanToggle(
                Component.translatable("text.bridelix.section.resource_packs"),
                settings.isResourcePacks())
            .setDefaultValue(false)
            .setTooltip(Component.translatable("text.bridelix.tooltip.resource_packs"))
            .setSaveConsumer(settings::setResourcePacks)
            .build());

        basicCat.addEntry(entryBuilder.startBooleanToggle(
                Component.translatable("text.bridelix.section.auto_activate_resource_packs"),
                settings.isAutoActivateResourcePacks())
            .setDefaultValue(true)
            .setTooltip(Component.translatable("text.bridelix.tooltip.auto_activate_resource_packs"))
            .setSaveConsumer(settings::setAutoActivateResourcePacks)
            .build());

        basicCat.addEntry(entryBuilder.startBooleanToggle(
                Component.translatable("text.bridelix.section.require_load_confirmation"),
                settings.isRequireLoadConfirmation())
            .setDefaultValue(true)
            .setTooltip(Component.translatable("text.bridelix.tooltip.require_load_confirmation"))
            .setSaveConsumer(settings::setRequireLoadConfirmation)
            .build());

        // Only the stored flag changes through setAdvanced; this screen adds the advanced tab
        // whatever the flag's value.
        basicCat.addEntry(entryBuilder.startBooleanToggle(
                Component.translatable("text.bridelix.button.advanced_toggle"),
                settings.isAdvanced())
            .setDefaultValue(false)
            .setTooltip(Component.translatable("text.bridelix.tooltip.advanced"))
            .setSaveConsumer(settings::setAdvanced)
            .build());

        // ── Data Sections ──────────────────────────────────────────────────
        final ConfigCategory sectionsCat = builder.getOrCreateCategory(
                Component.translatable("text.bridelix.category.sections"));

        sectionsCat.addEntry(entryBuilder.startTextDescription(
                Component.translatable("text.bridelix.category.sections.description")).build());

        // The eight section toggles have no tooltip and all reset to true; each one maps
        // one-to-one onto a getter and setter pair on settings.
        sectionsCat.addEntry(entryBuilder.startBooleanToggle(
                Component.translatable("text.bridelix.section.graphics"),
                settings.isGraphics())
            .setDefaultValue(true)
            .setSaveConsumer(settings::setGraphics)
            .build());

        sectionsCat.addEntry(entryBuilder.startBooleanToggle(
                Component.translatable("text.bridelix.section.music_sound"),
                settings.isMusicSound())
            .setDefaultValue(true)
            .setSaveConsumer(settings::setMusicSound)
            .build());

        sectionsCat.addEntry(entryBuilder.startBooleanToggle(
                Component.translatable("text.bridelix.section.keybinds"),
                settings.isKeybinds())
            .setDefaultValue(true)
            .setSaveConsumer(settings::setKeybinds)
            .build());

        sectionsCat.addEntry(entryBuilder.startBooleanToggle(
                Component.translatable("text.bridelix.section.language"),
                settings.isLanguage())
            .setDefaultValue(true)
            .setSaveConsumer(settings::setLanguage)
            .build());

        sectionsCat.addEntry(entryBuilder.startBooleanToggle(
                Component.translatable("text.bridelix.section.accessibility"),
                settings.isAccessibility())
            .setDefaultValue(true)
            .setSaveConsumer(settings::setAccessibility)
            .build());

        sectionsCat.addEntry(entryBuilder.startBooleanToggle(
                Component.translatable("text.bridelix.section.chat"),
                settings.isChat())
            .setDefaultValue(true)
            .setSaveConsumer(settings::setChat)
            .build());

        sectionsCat.addEntry(entryBuilder.startBooleanToggle(
                Component.translatable("text.bridelix.section.skin_customization"),
                settings.isSkinCustomization())
            .setDefaultValue(true)
            .setSaveConsumer(settings::setSkinCustomization)
            .build());

        sectionsCat.addEntry(entryBuilder.startBooleanToggle(
                Component.translatable("text.bridelix.section.mods_config"),
                settings.isModsConfig())
            .setDefaultValue(true)
            .setSaveConsumer(settings::setModsConfig)
            .build());

        // ── Advanced Config ────────────────────────────────────────────────
        final ConfigCategory advancedCat = builder.getOrCreateCategory(
                Component.translatable("text.bridelix.category.advanced_config"));

        advancedCat.addEntry(entryBuilder.startTextDescription(
                Component.translatable("text.bridelix.category.advanced_config.description")).build());

        // Behavior
        advancedCat.addEntry(entryBuilder.startTextDescription(
                Component.translatable("text.bridelix.category.behavior")).build());

        // Off by default, unlike the auto-load toggle in the basic tab.
        advancedCat.addEntry(entryBuilder.startBooleanToggle(
                Component.translatable("text.bridelix.section.auto_load_new_instance"),
                settings.isAutoLoadOnNewInstance())
            .setDefaultValue(false)
            .setTooltip(Component.translatable("text.bridelix.tooltip.auto_load_new_instance"))
            .setSaveConsumer(settings::setAutoLoadOnNewInstance)
            .build());

        // Read-only display of the current auto-load profile.
        String autoLoadName = settings.getAutoLoadProfileName();
        // A null name and a blank name both fall back to the literal, untranslated word Default;
        // for example, a name of three spaces is blank and shows Default.
        if (autoLoadName == null || autoLoadName.isBlank()) {
            autoLoadName = "Default";
        }
        // This is built as a description, not an editable field, so the profile cannot be changed
        // here. The translated label and the name are joined with ": ", and the name is drawn in
        // aqua.
        advancedCat.addEntry(entryBuilder.startTextDescription(
                Component.translatable("text.bridelix.section.auto_load_profile")
                    .append(": ")
                    .append(Component.literal(autoLoadName).withStyle(ChatFormatting.AQUA)))
            .build());

        // Backup
        advancedCat.addEntry(entryBuilder.startTextDescription(
                Component.translatable("text.bridelix.category.backup")).build());

        advancedCat.addEntry(entryBuilder.startBooleanToggle(
                Component.translatable("text.bridelix.section.backup_enabled"),
                settings.isBackupEnabled())
            .setDefaultValue(true)
            .setTooltip(Component.translatable("text.bridelix.tooltip.backup_enabled"))
            .setSaveConsumer(settings::setBackupEnabled)
            .build());

        // The slider bounds 1 to 20 limit what the player can pick, the starting value comes
        // straight from getMaxBackups, and reset returns the slider to 5.
        advancedCat.addEntry(entryBuilder.startIntSlider(
                Component.translatable("text.bridelix.section.max_backups"),
                settings.getMaxBackups(), 1, 20)
            .setDefaultValue(5)
            .setTooltip(Component.translatable("text.bridelix.tooltip.max_backups"))
            .setSaveConsumer(settings::setMaxBackups)
            .build());

        // Notifications
        advancedCat.addEntry(entryBuilder.startTextDescription(
                Component.translatable("text.bridelix.category.notifications")).build());

        // Writes through setNotificationsEnabled on settings, not through Feedback's own flag.
        advancedCat.addEntry(entryBuilder.startBooleanToggle(
                Component.translatable("text.bridelix.section.notifications"),
                settings.isNotificationsEnabled())
            .setDefaultValue(true)
            .setTooltip(Component.translatable("text.bridelix.tooltip.notifications"))
            .setSaveConsumer(settings::setNotificationsEnabled)
            .build());

        // Debug
        advancedCat.addEntry(entryBuilder.startTextDescription(
                Component.translatable("text.bridelix.category.debug")).build());

        advancedCat.addEntry(entryBuilder.startBooleanToggle(
                Component.translatable("text.bridelix.section.debug_mode"),
                settings.isDebugMode())
            .setDefaultValue(false)
            .setTooltip(Component.translatable("text.bridelix.tooltip.debug_mode"))
            .setSaveConsumer(settings::setDebugMode)
            .build());

        // Auto-load notice reset
        advancedCat.addEntry(entryBuilder.startTextDescription(
                Component.translatable("text.bridelix.autoload_info.reset_hint")).build());

        // The toggle shows the inverse of the stored flag. If the info has already been shown
        // (true), the toggle reads off; switching it on saves setAutoLoadInfoShown(false), so the
        // notice can appear again. Resetting to false stores true.
        advancedCat.addEntry(entryBuilder.startBooleanToggle(
                Component.translatable("text.bridelix.autoload_info.show_again"),
                !settings.isAutoLoadInfoShown())
            .setDefaultValue(false)
            .setTooltip(Component.translatable("text.bridelix.tooltip.show_info_again"))
            .setSaveConsumer(v -> settings.setAutoLoadInfoShown(!v))
            .build());

        // ── Info ───────────────────────────────────────────────────────────
        final ConfigCategory infoCat = builder.getOrCreateCategory(
                Component.translatable("text.bridelix.category.info"));

        // Four fixed description lines; nothing in this tab holds or saves a value.
        infoCat.addEntry(entryBuilder.startTextDescription(
                Component.translatable("text.bridelix.autoload_info.line1")).build());
        infoCat.addEntry(entryBuilder.startTextDescription(
                Component.translatable("text.bridelix.autoload_info.line2")).build());
        infoCat.addEntry(entryBuilder.startTextDescription(
                Component.translatable("text.bridelix.autoload_info.line3")).build());
        infoCat.addEntry(entryBuilder.startTextDescription(
                Component.translatable("text.bridelix.autoload_info.line4")).build());

        // Tabs appear in the order their getOrCreateCategory calls ran above.
        return builder.build();
    }
}
