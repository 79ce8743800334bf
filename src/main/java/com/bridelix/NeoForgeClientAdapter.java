/*
 * Wires the mod into the NeoForge client once: it starts early startup, registers the key-mapping,
 * tick and client-command listeners, and adds a JVM shutdown hook that stops the background
 * worker. On the first client post-tick it completes startup, and on every post-tick it polls the
 * key bindings.
 */
package com.bridelix;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

final class NeoForgeClientAdapter {
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean();
    private static final AtomicBoolean STARTUP_FINISHED = new AtomicBoolean();

    private NeoForgeClientAdapter() {
    }

    static void initialize(IEventBus modBus) {
        // The compare-and-set makes a second call return at once, so listeners and the shutdown
        // hook are never registered twice.
        if (!INITIALIZED.compareAndSet(false, true)) {
            return;
        }

        Logger.get().info("Keep My Options NeoForge client initialization started.");
        // Early startup runs before any listener is registered, so it has finished before the
        // first tick can reach finishStartup.
        StartupCoordinator.initializeEarly();

        modBus.addListener(NeoForgeClientAdapter::registerKeys);
        NeoForge.EVENT_BUS.addListener(NeoForgeClientAdapter::clientTick);
        NeoForge.EVENT_BUS.addListener(NeoForgeClientAdapter::registerCommands);
        // The hook lets the single I/O worker finish or be stopped when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(OperationExecutor::shutdown, "keep-my-options-shutdown"));
    }

    private static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(KeyBindings.mapping());
    }

    private static void registerCommands(RegisterClientCommandsEvent event) {
        ModCommands.register(event.getDispatcher());
    }

    private static void clientTick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        // The flag flips only once, so finishStartup runs on the first post-tick and never again.
        if (STARTUP_FINISHED.compareAndSet(false, true)) {
            StartupCoordinator.finishStartup(client);
        }
        // Key handling runs every tick, including the first, after startup has finished.
        KeyBindings.handle(client);
    }
}
