package net.minecraft;

/** Stand-in for Minecraft's ChatFormatting: the colours this mod uses, with their RGB values. */
public enum ChatFormatting {
    BLUE(0x5555FF),
    GREEN(0x55FF55),
    AQUA(0x55FFFF),
    RED(0xFF5555),
    GOLD(0xFFAA00),
    YELLOW(0xFFFF55),
    GRAY(0xAAAAAA),
    WHITE(0xFFFFFF);

    private final Integer color;

    ChatFormatting(int color) {
        this.color = color;
    }

    public Integer getColor() {
        return color;
    }
}
