/*
 * The client here is driven by text input, one line per tick, and prints each changed frame as
 * text, where Minecraft reads keyboard and mouse and draws to a window.
 */
package net.minecraft.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackRepository;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for Minecraft's client, not a rebuild of the game: the host that the mod runs in. It
 * ticks 20 times a second (queued tasks, ClientTickEvent.Post, a frame of the current screen),
 * prints the screen as text whenever it changes, and takes one typed action a tick from its input:
 * /command, key K, click LABEL or NUMBER, type TEXT, esc, wait SECONDS, quit.
 */
public class Minecraft {
    static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static final String END = new String("end of input");
    private static Minecraft instance;

    public Screen screen;
    /**
     * Left null until set from outside, whereas Minecraft creates its Options in its own
     * constructor.
     */
    public Options options;
    public final Font font = new Font();
    /**
     * A player exists from the start, whereas Minecraft's player field is null until a world is
     * joined.
     */
    public LocalPlayer player = new LocalPlayer();
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    public final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final LanguageManager languageManager = new LanguageManager();
    private final PackRepository resourcePackRepository = new PackRepository();
    private final int width;
    private final int height;
    private boolean running = true;
    private String shown = "";
    private List<AbstractWidget> widgets = List.of();

    public Minecraft(int width, int height) {
        this.width = width;
        this.height = height;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * The old screen gets no removed call and a null screen stays null, where Minecraft calls
     * removed and, with no world loaded, opens the title screen instead.
     */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, width, height);
        }
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }

    /**
     * Nothing is reloaded: the selection is only logged and the future is already complete, where
     * Minecraft's reload finishes later.
     */
    public CompletableFuture<Void> reloadResourcePacks() {
        LOGGER.info("Reloading resources: language {}, resource packs {}",
            languageManager.getSelected(), resourcePackRepository.getSelectedIds());
        return CompletableFuture.completedFuture(null);
    }

    public void stop() {
        running = false;
    }

    /** Ticks until quit or the end of the input. */
    public void run(BufferedReader input) throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (String line = input.readLine(); line != null; line = input.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                LOGGER.error("Input failed", e);
            }
            lines.add(END);
        }, "input");
        reader.setDaemon(true);
        reader.start();
        long waitUntil = 0;
        while (running) {
            tick();
            if (System.currentTimeMillis() >= waitUntil) {
                String line = lines.poll();
                if (line == END) {
                    break;
                } else if (line != null && line.startsWith("wait ")) {
                    System.out.println("> " + line);
                    waitUntil = System.currentTimeMillis() + (long) (Double.parseDouble(line.substring(5).trim()) * 1000);
                } else if (line != null) {
                    handle(line.trim());
                }
            }
            Thread.sleep(50);
        }
        tick();
    }

    private void tick() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        printScreen();
    }

    private void printScreen() {
        StringBuilder text = new StringBuilder();
        List<AbstractWidget> numbered = new ArrayList<>();
        if (screen == null) {
            text.append("== no screen ==\n");
        } else {
            GuiGraphics frame = new GuiGraphics(width, height);
            screen.renderWithTooltip(frame, -1, -1, 0);
            text.append("== screen ").append(screen.getClass().getSimpleName())
                .append(": ").append(screen.getTitle().getString()).append(" ==\n");
            Set<GuiEventListener> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            for (GuiEventListener child : screen.children()) {
                if (child instanceof AbstractWidget widget && seen.add(widget)) {
                    numbered.add(widget);
                    String label = widget instanceof EditBox box ? "[" + box.getValue() + "]" : widget.getMessage().getString();
                    text.append(String.format("  [%d] %s  (%d,%d %dx%d)%s%n", numbered.size(), label, widget.getX(),
                        widget.getY(), widget.getWidth(), widget.getHeight(), widget.active ? "" : " inactive"));
                }
            }
            frame.drawn().forEach(line -> text.append("  ").append(line).append('\n'));
        }
        widgets = numbered;
        if (!text.toString().equals(shown)) {
            shown = text.toString();
            System.out.print(shown);
        }
    }

    private void handle(String line) {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        System.out.println("> " + line);
        String[] parts = line.split(" ", 2);
        String argument = parts.length > 1 ? parts[1].trim() : "";
        if (line.startsWith("/")) {
            try {
                commands.execute(line.substring(1), new CommandSourceStack());
            } catch (CommandSyntaxException e) {
                player.displayClientMessage(Component.literal(e.getMessage()).withStyle(ChatFormatting.RED), false);
            }
        } else if (parts[0].equals("key") && argument.length() == 1) {
            keyMappings.forEach(mapping -> mapping.press(Character.toUpperCase(argument.charAt(0))));
        } else if (parts[0].equals("click") && screen != null) {
            AbstractWidget target = find(argument);
            if (target == null) {
                System.out.println("no widget " + argument);
            } else if (!target.mouseClicked(target.getX() + 1, target.getY() + 1, 0)) {
                System.out.println("widget " + argument + " is inactive");
            }
        } else if (parts[0].equals("type") && screen != null) {
            screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast)
                .findFirst().ifPresentOrElse(box -> box.setValue(argument), () -> System.out.println("no edit box"));
        } else if (line.equals("esc") && screen != null) {
            screen.onClose();
        } else if (line.equals("quit")) {
            stop();
        } else {
            System.out.println("unknown input: " + line);
        }
    }

    private AbstractWidget find(String label) {
        if (label.matches("\\d+")) {
            int index = Integer.parseInt(label) - 1;
            return index >= 0 && index < widgets.size() ? widgets.get(index) : null;
        }
        for (AbstractWidget widget : widgets) {
            if (widget.getMessage().getString().equals(label)) {
                return widget;
            }
        }
        return widgets.stream().filter(widget -> widget.getMessage().getString().startsWith(label)).findFirst().orElse(null);
    }
}
