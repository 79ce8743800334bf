/*
 * Entries only hand fresh widgets to the screen on each rebuild and are not widgets themselves,
 * unlike Cloth Config's list entries.
 */
package me.shedaniel.clothconfig2.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Replacement for Cloth Config's list entries. A text description has no value; a toggle flips
 * between Yes and No; a slider steps with - and + within its bounds. Each value entry can be reset
 * to its default; the value reaches its save consumer only on save.
 */
public class ConfigListEntry<T> {
    private final Component name;
    private final T defaultValue;
    private final Integer min;
    private final Integer max;
    private final Component[] tooltip;
    private final Consumer<T> saveConsumer;
    private T value;

    public ConfigListEntry(Component name, T value, T defaultValue, Integer min, Integer max, Component[] tooltip,
                           Consumer<T> saveConsumer) {
        this.name = name;
        this.value = value;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
        this.tooltip = tooltip;
        this.saveConsumer = saveConsumer;
    }

    Component getName() {
        return name;
    }

    Component[] getTooltip() {
        return tooltip;
    }

    /** A row, with room below it for the tooltip. */
    int height() {
        return tooltip.length > 0 ? 34 : 24;
    }

    boolean hasValue() {
        return value != null;
    }

    @SuppressWarnings("unchecked")
    List<AbstractWidget> widgets(int x, int y, Runnable changed) {
        List<AbstractWidget> widgets = new ArrayList<>();
        Component label = Component.literal(name.getString() + ": ").append(value instanceof Boolean on
            ? Component.literal(on ? "Yes" : "No") : Component.literal(String.valueOf(value)));
        if (value instanceof Boolean on) {
            widgets.add(Button.builder(label, button -> set((T) Boolean.valueOf(!on), changed)).bounds(x, y, 250, 20).build());
        } else {
            // Integer values step by one with - and + buttons that turn inactive at min and max,
            // where Cloth Config draws a draggable slider.
            int number = (Integer) value;
            Button minus = Button.builder(Component.literal("-"), button -> set((T) Integer.valueOf(number - 1), changed))
                .bounds(x, y, 20, 20).build();
            minus.active = number > min;
            Button plus = Button.builder(Component.literal("+"), button -> set((T) Integer.valueOf(number + 1), changed))
                .bounds(x + 230, y, 20, 20).build();
            plus.active = number < max;
            widgets.add(minus);
            widgets.add(Button.builder(label, button -> {}).bounds(x + 22, y, 206, 20).build());
            widgets.add(plus);
        }
        Button reset = Button.builder(Component.literal("Reset"), button -> set(defaultValue, changed))
            .bounds(x + 254, y, 46, 20).build();
        reset.active = !Objects.equals(value, defaultValue);
        widgets.add(reset);
        return widgets;
    }

    private void set(T newValue, Runnable changed) {
        value = newValue;
        changed.run();
    }

    void save() {
        if (value != null) {
            saveConsumer.accept(value);
        }
    }
}
