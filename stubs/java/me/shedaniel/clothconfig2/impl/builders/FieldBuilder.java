package me.shedaniel.clothconfig2.impl.builders;

import java.util.function.Consumer;

import me.shedaniel.clothconfig2.gui.ConfigListEntry;
import net.minecraft.network.chat.Component;

/** Replacement for Cloth Config's field builders: default, tooltip and save consumer of one entry. */
public class FieldBuilder<T> {
    private final Component name;
    private final T value;
    private final Integer min;
    private final Integer max;
    private T defaultValue;
    private Component[] tooltip = new Component[0];
    private Consumer<T> saveConsumer = value -> {};

    public FieldBuilder(Component name, T value, Integer min, Integer max) {
        this.name = name;
        this.value = value;
        this.min = min;
        this.max = max;
        // Without setDefaultValue the starting value becomes the default, so Reset works once the
        // value changes; Cloth Config leaves the default unset and its reset button inactive.
        this.defaultValue = value;
    }

    public FieldBuilder<T> setDefaultValue(T defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public FieldBuilder<T> setTooltip(Component... tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    public FieldBuilder<T> setSaveConsumer(Consumer<T> saveConsumer) {
        this.saveConsumer = saveConsumer;
        return this;
    }

    public ConfigListEntry<T> build() {
        return new ConfigListEntry<>(name, value, defaultValue, min, max, tooltip, saveConsumer);
    }
}
