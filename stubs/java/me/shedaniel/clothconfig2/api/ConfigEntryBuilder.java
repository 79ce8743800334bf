package me.shedaniel.clothconfig2.api;

import me.shedaniel.clothconfig2.impl.builders.FieldBuilder;
import net.minecraft.network.chat.Component;

/** Replacement for Cloth Config's entry builder: text descriptions, boolean toggles, int sliders. */
public class ConfigEntryBuilder {
    /**
     * Each returns one generic FieldBuilder, not Cloth Config's per-type builders.
     */
    public FieldBuilder<Void> startTextDescription(Component text) {
        return new FieldBuilder<>(text, null, null, null);
    }

    public FieldBuilder<Boolean> startBooleanToggle(Component name, boolean value) {
        return new FieldBuilder<>(name, value, null, null);
    }

    public FieldBuilder<Integer> startIntSlider(Component name, int value, int min, int max) {
        return new FieldBuilder<>(name, value, min, max);
    }
}
