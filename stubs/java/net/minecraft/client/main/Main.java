package net.minecraft.client.main;

import java.io.BufferedReader;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Stand-in for the client's start, run inside the transforming class loader of standin.Launcher:
 * sets the game directory, constructs each mod with its mod bus, fires the registration events,
 * reads the options and shows the title screen, then ticks.
 */
public final class Main {
    private Main() {
    }

    public static void run(Path gameDir, int width, int height, List<String> modClasses, BufferedReader input)
            throws Exception {
        FMLPaths.loadAbsolutePaths(gameDir);
        Minecraft minecraft = new Minecraft(width, height);
        IEventBus modBus = BusBuilder.builder().build();
        for (String modClass : modClasses) {
            Class.forName(modClass).getConstructor(IEventBus.class).newInstance(modBus);
        }
        modBus.post(new RegisterKeyMappingsEvent(minecraft.keyMappings));
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(minecraft.commands));
        minecraft.options = new Options(minecraft, FMLPaths.GAMEDIR.get().toFile());
        minecraft.setScreen(new TitleScreen());
        minecraft.run(input);
    }
}
