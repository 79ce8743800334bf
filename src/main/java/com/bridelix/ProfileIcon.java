/*
 * Lists the selectable profile icons, each pairing a stored id with its texture location in the
 * bridelix namespace.
 */
package com.bridelix;

import net.minecraft.resources.ResourceLocation;

public enum ProfileIcon {
    CROWN("crown"),
    DIAMOND("diamond"),
    EMERALD("emerald"),
    GOLD("gold"),
    REDSTONE("redstone"),
    NETHER_STAR("nether_star"),
    HEART("heart"),
    CHEST("chest"),
    SWORD("sword"),
    PICKAXE("pickaxe"),
    SHIELD("shield"),
    FIRE("fire"),
    LIGHTNING("lightning"),
    BOOK("book"),
    COMPASS("compass"),
    ENDER_EYE("ender_eye");

    private final String id;
    private final ResourceLocation textureId;

    /**
     * The texture path is built once per constant, e.g. CROWN uses
     * bridelix:textures/profile_icons/crown.png.
     */
    ProfileIcon(String id) {
        this.id = id;
        this.textureId = ResourceLocation.fromNamespaceAndPath("bridelix", "textures/profile_icons/" + id + ".png");
    }

    public String id() {
        return id;
    }

    public ResourceLocation textureId() {
        return textureId;
    }

    /**
     * Maps a stored id back to its icon by exact, case-sensitive match. Null, blank and unknown
     * ids, and "star", all give CROWN, so callers always receive an icon.
     */
    public static ProfileIcon byId(String id) {
        if (id == null || id.isBlank()) return CROWN;
        if ("star".equals(id)) return CROWN;
        for (ProfileIcon icon : values()) {
            if (icon.id.equals(id)) return icon;
        }
        return CROWN;
    }
}
