package net.minecraft.client.resources.language;

/** Stand-in for Minecraft's LanguageManager: holds the selected language code. */
public class LanguageManager {
    private String selected = "en_us";

    public String getSelected() {
        return selected;
    }

    public void setSelected(String code) {
        selected = code;
    }
}
