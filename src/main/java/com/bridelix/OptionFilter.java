/*
 * Sorts options.txt keys into named sections and strips an options.txt text down to the lines
 * whose section is in an allowed set. The static block fills one insertion-ordered map from key to
 * section. sectionOf, isKnownKey and sectionKeys read that map, and filter uses sectionOf on each
 * line's key. The section strings match the category keys in ModSettings, such as graphics and
 * musicSound. Any key not in the map falls into "misc", which has no ModSettings flag of its own.
 */
package com.bridelix;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Filters {@code options.txt} data down to the lines whose keys belong to active option sections.
 *
 * <p>Keys not classified here fall under section {@code "misc"}.
 */
public final class OptionFilter {
    private OptionFilter() {
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * Key to section mapping. Keys not listed here belong to section "misc".
     */
    private static final Map<String, String> SECTION_OF = new LinkedHashMap<>();

    static {
        // Each key is put once, so no later put overrides an earlier classification; adding a key
        // that already exists would silently move it to the new section.
        final String graphics = "graphics";
        SECTION_OF.put("renderDistance", graphics); SECTION_OF.put("viewDistance", graphics);
        SECTION_OF.put("simulationDistance", graphics);
        SECTION_OF.put("gamma", graphics); SECTION_OF.put("brightness", graphics);
        SECTION_OF.put("graphicsMode", graphics); SECTION_OF.put("biomeBlendRadius", graphics);
        SECTION_OF.put("renderClouds", graphics); SECTION_OF.put("clouds", graphics);
        SECTION_OF.put("fancyGraphics", graphics);
        SECTION_OF.put("ao", graphics); SECTION_OF.put("smoothLighting", graphics);
        SECTION_OF.put("maxFps", graphics); SECTION_OF.put("framerateLimit", graphics);
        SECTION_OF.put("enableVsync", graphics); SECTION_OF.put("vsync", graphics);
        SECTION_OF.put("fov", graphics); SECTION_OF.put("fovEffectScale", graphics);
        SECTION_OF.put("fovScale", graphics);
        SECTION_OF.put("screenEffectScale", graphics);
        SECTION_OF.put("renderDistanceInBuckets", graphics);
        SECTION_OF.put("glintSpeed", graphics); SECTION_OF.put("glintStrength", graphics);
        SECTION_OF.put("enableFxaa", graphics);
        SECTION_OF.put("graphicsFramerate", graphics);
        SECTION_OF.put("fancyFogAvailable", graphics);
        SECTION_OF.put("fog", graphics);
        SECTION_OF.put("highContrast", graphics);
        SECTION_OF.put("nativeResolution", graphics);
        SECTION_OF.put("renderScale", graphics);
        SECTION_OF.put("mipmapLevels", graphics);
        SECTION_OF.put("fullscreen", graphics); SECTION_OF.put("fullScreen", graphics);
        // Window resolution override
        SECTION_OF.put("overrideWidth", graphics); SECTION_OF.put("overrideHeight", graphics);
        // Classified here, these keys follow the graphics toggle rather than the "misc" default.
        SECTION_OF.put("lastServer", graphics);
        SECTION_OF.put("operatorItemsTab", graphics);
        // HUD state saved as part of graphics preferences
        SECTION_OF.put("hudHidden", graphics);
        SECTION_OF.put("chunkStreamingMode", graphics);
        SECTION_OF.put("particles", graphics);
        SECTION_OF.put("entityShadows", graphics);
        SECTION_OF.put("entityDistanceScaling", graphics);
        SECTION_OF.put("showSubtitles", graphics);
        // The sound device follows the graphics toggle, not musicSound.
        SECTION_OF.put("soundDevice", graphics);
        // These chat appearance keys follow the graphics toggle, while the chat size keys further
        // down follow chat.
        SECTION_OF.put("chatOpacity", graphics);
        SECTION_OF.put("chatLineSpacing", graphics);

        final String music = "musicSound";
        SECTION_OF.put("soundCategory_master", music); SECTION_OF.put("soundCategory_music", music);
        SECTION_OF.put("soundCategory_record", music); SECTION_OF.put("soundCategory_weather", music);
        SECTION_OF.put("soundCategory_block", music); SECTION_OF.put("soundCategory_hostile", music);
        SECTION_OF.put("soundCategory_neutral", music); SECTION_OF.put("soundCategory_player", music);
        SECTION_OF.put("soundCategory_ambient", music); SECTION_OF.put("soundCategory_voice", music);
        SECTION_OF.put("soundCategory_animal", music);
        SECTION_OF.put("soundCategory_subtitles", music);

        final String keybinds = "keybinds";
        SECTION_OF.put("key_key.attack", keybinds); SECTION_OF.put("key_key.use", keybinds);
        SECTION_OF.put("key_key.forward", keybinds); SECTION_OF.put("key_key.left", keybinds);
        SECTION_OF.put("key_key.back", keybinds); SECTION_OF.put("key_key.right", keybinds);
        SECTION_OF.put("key_key.jump", keybinds); SECTION_OF.put("key_key.sneak", keybinds);
        SECTION_OF.put("key_key.sprint", keybinds); SECTION_OF.put("key_key.drop", keybinds);
        SECTION_OF.put("key_key.inventory", keybinds); SECTION_OF.put("key_key.chat", keybinds);
        SECTION_OF.put("key_key.playerlist", keybinds); SECTION_OF.put("key_key.pickItem", keybinds);
        SECTION_OF.put("key_key.command", keybinds); SECTION_OF.put("key_key.screenshot", keybinds);
        SECTION_OF.put("key_key.togglePerspective", keybinds); SECTION_OF.put("key_key.smoothCamera", keybinds);
        SECTION_OF.put("key_key.fullscreen", keybinds); SECTION_OF.put("key_key.spectatorOutlines", keybinds);
        SECTION_OF.put("key_key.swapOffhand", keybinds);
        SECTION_OF.put("key_key.saveToolbarActivator", keybinds);
        SECTION_OF.put("key_key.loadToolbarActivator", keybinds);
        SECTION_OF.put("key_key.advancements", keybinds);
        // Adds the nine keys key_key.hotbar.1 through key_key.hotbar.9.
        for (int hotbarSlot = 1; hotbarSlot <= 9; hotbarSlot++) {
            SECTION_OF.put("key_key.hotbar." + hotbarSlot, keybinds);
        }

        final String language = "language";
        // Both "lang" and "language" map here, so either spelling in a file stays with the
        // language toggle.
        SECTION_OF.put("lang", language); SECTION_OF.put("language", language);
        SECTION_OF.put("forceUnicodeFont", language);

        final String accessibility = "accessibility";
        SECTION_OF.put("narrator", accessibility);
        // Text-background appearance.
        SECTION_OF.put("accessibilityTextBackgroundOpacity", accessibility);
        SECTION_OF.put("accessibilityTextBackground", accessibility);
        SECTION_OF.put("showAccessibilityToast", accessibility);
        SECTION_OF.put("darkGlint", accessibility);
        SECTION_OF.put("glintStrengthMode", accessibility);
        SECTION_OF.put("damageTiltStrength", accessibility);
        SECTION_OF.put("glintSpeedMode", accessibility);
        SECTION_OF.put("hideLightningFlashes", accessibility);
        SECTION_OF.put("darkMojangStudiosBackground", accessibility);
        SECTION_OF.put("panoramaSpeed", accessibility);
        SECTION_OF.put("notificationDisplayTime", accessibility);
        SECTION_OF.put("rotateWithMinecart", accessibility);
        SECTION_OF.put("textBackgroundOpacity", accessibility);
        SECTION_OF.put("backgroundForChatOnly", accessibility);

        final String chat = "chat";
        SECTION_OF.put("chatScale", chat); SECTION_OF.put("chatWidth", chat);
        SECTION_OF.put("chatHeight", chat); SECTION_OF.put("chatHeightUnfocused", chat); SECTION_OF.put("chatDelay", chat);
        SECTION_OF.put("chatHeightFocused", chat);
        // Several non-chat keys, such as reducedDebugInfo, mainHand and tutorialStep, are
        // classified as chat and are kept or dropped with it.
        SECTION_OF.put("reducedDebugInfo", chat); SECTION_OF.put("chatLinks", chat);
        SECTION_OF.put("chatLinksPrompt", chat); SECTION_OF.put("autoSuggestions", chat);
        SECTION_OF.put("mainHand", chat); SECTION_OF.put("attackIndicator", chat);
        SECTION_OF.put("narratorHotkey", chat);
        SECTION_OF.put("joinedFirstServer", chat);
        SECTION_OF.put("onboardAccessibility", chat);
        SECTION_OF.put("snooperEnabled", chat);
        SECTION_OF.put("tutorialStep", chat);

        // The section name and the key share the string "resourcePacks"; the key's section is this
        // value, not the key itself.
        final String packs = "resourcePacks";
        SECTION_OF.put("resourcePacks", packs); SECTION_OF.put("incompatibleResourcePacks", packs);

        final String skin = "skinCustomization";
        SECTION_OF.put("modelPart_hat", skin);
        SECTION_OF.put("modelPart_jacket", skin);
        SECTION_OF.put("modelPart_left_sleeve", skin);
        SECTION_OF.put("modelPart_right_sleeve", skin);
        SECTION_OF.put("modelPart_left_pants_leg", skin);
        SECTION_OF.put("modelPart_right_pants_leg", skin);
        SECTION_OF.put("modelPart_cape", skin);
        // mainHandRight follows skinCustomization, whereas mainHand above follows chat.
        SECTION_OF.put("mainHandRight", skin);
        SECTION_OF.put("playerModelParts", skin);

    }

    /**
     * Returns all option keys classified into a section.
     */
    public static Set<String> sectionKeys() {
        // Returns the map's own key view, not a copy, in insertion order; keys left in "misc" are
        // not included.
        return SECTION_OF.keySet();
    }

    /**
     * Returns the option section for the supplied key, or {@code misc} when unclassified.
     */
    public static String sectionOf(String key) {
        // Example: "fov" gives "graphics", and an unlisted key such as "foo" gives "misc".
        return SECTION_OF.getOrDefault(key, "misc");
    }

    /**
     * Returns whether a key is explicitly classified by the compatibility map.
     */
    public static boolean isKnownKey(String key) {
        // True only for keys put in the static block; a key that sectionOf reports as "misc" by
        // default returns false here.
        return SECTION_OF.containsKey(key);
    }

    /**
     * Keeps only lines whose key belongs to one of the supplied active sections.
     * Blank lines and {@code #} comment lines are always kept.
     *
     * @param source options.txt content
     * @param activeSections sections allowed to survive filtering
     * @return filtered options.txt content
     */
    public static String filter(String source, Set<String> activeSections) {
        // Null or whitespace-only input returns "" at once, so activeSections is never touched in
        // that case.
        if (source == null || source.isBlank()) {
            return "";
        }
        // Output never grows past the input size by much: lines are only dropped, but each kept
        // line ends in '\n'.
        final StringBuilder out = new StringBuilder(source.length());
        // \R matches \n, \r\n or \r, and the limit of -1 keeps trailing empty pieces. So
        // "fov:70\n" splits into "fov:70" and "", and that empty last piece passes through as a
        // blank line.
        for (final String line : source.split("\\R", -1)) {
            // Comments and blank lines bypass classification, so they survive even when
            // activeSections is empty.
            if (line.isBlank() || line.startsWith("#")) {
                out.append(line).append('\n');
                continue;
            }
            // The key is the text before the first colon, without trimming. For example,
            // "key_key.attack:key.mouse.left" gives "key_key.attack", and a line with no colon is
            // used whole as the key.
            final int eq = line.indexOf(':');
            final String key = eq >= 0 ? line.substring(0, eq) : line;
            final String section = sectionOf(key);
            // activeSections must be non-null once any option line is reached. A line survives
            // only if its section, "misc" included, is in the set.
            if (activeSections.contains(section)) {
                out.append(line).append('\n');
            }
        }
        // Every kept line ends in '\n', whatever line break the source used.
        return out.toString();
    }
}
