/*
 * Runs options startup in two phases. initializeEarly decides and performs an auto-load once per
 * process and parks the outcome in startupState. finishStartup later takes that state to do the
 * initial export, mark the instance seen and apply loaded settings live. The AtomicBoolean lets
 * only the first initializeEarly call run. The volatile field hands the state across, and
 * finishStartup clears it so completion runs at most once. If early setup throws, the state stays
 * null and finishStartup returns without work.
 */
package com.bridelix;

import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;

/**
 * Coordinates Keep My Options startup from early client setup to startup completion.
 */
final class StartupCoordinator {
    private static final AtomicBoolean STARTUP_ATTEMPTED = new AtomicBoolean();
    private static volatile StartupState startupState;

    private StartupCoordinator() {
    }

    static void initializeEarly() {
        if (STARTUP_ATTEMPTED.compareAndSet(false, true)) {
            startupState = prepareEarlyStartup();
        }
    }

    private static StartupState prepareEarlyStartup() {
        try {
            ConfigManager manager = new ConfigManager();
            ModSettings settings = new ModSettings(manager.globalStorage());
            // Checked before ensureLayout, so it records whether global options existed before
            // this startup touched storage.
            boolean hadGlobalOptions = Files.isRegularFile(manager.globalStorage().globalOptionsFile());
            manager.globalStorage().ensureLayout();
            boolean newInstance = manager.isNewInstance();
            boolean loaded = false;
            // Only feeds the debug log below.
            String selectedSource = "none";

            ProfileManager profiles = new ProfileManager(manager.globalStorage());
            AutoLoadPolicy.Decision decision = AutoLoadPolicy.select(
                settings,
                newInstance,
                hadGlobalOptions,
                profiles.getDefaultProfile()
            );

            if (decision.source() == AutoLoadPolicy.Source.NEW_INSTANCE_PROFILE) {
                selectedSource = "new-instance-profile:" + decision.profileName();
                loaded = manager.autoLoadProfileOnStartup(decision.profileName(), settings);
                // Falls back to the default load only when the profile load failed, auto-load is
                // enabled and global options already existed.
                if (!loaded && settings.isAutoLoad() && hadGlobalOptions) {
                    selectedSource = "new-instance-fallback-default";
                    loaded = manager.autoLoadOnStartup(settings);
                }
            } else if (decision.source() == AutoLoadPolicy.Source.DEFAULT_OPTIONS) {
                selectedSource = "default";
                loaded = manager.autoLoadOnStartup(settings);
            }

            Logger.get().debug(
                "Auto Load decision: source={}, newInstance={}, loaded={}",
                selectedSource,
                newInstance,
                loaded
            );

            // Example: a first run with no global options file and nothing loaded gives true; if
            // the file existed but loading failed, it gives false and no export happens.
            boolean initialExportRequired = !loaded && !hadGlobalOptions;
            return new StartupState(manager, settings, loaded, initialExportRequired);
        } catch (Exception e) {
            Logger.get().error("Early Keep My Options initialization failed", e);
            // A null state makes finishStartup return immediately.
            return null;
        }
    }

    static void finishStartup(Minecraft client) {
        StartupState state = startupState;
        if (state == null) {
            return;
        }

        try {
            if (state.initialExportRequired()) {
                state.manager().saveMyOptions(state.settings());
                Logger.get().info("Initial export to global storage completed.");
            }

            // Runs whether or not a load happened, after any initial export.
            state.manager().markInstanceSeen();

            // Settings are applied live only when an auto-load actually succeeded.
            if (state.performedLoad()) {
                LiveSettingsApplier.Result result = LiveSettingsApplier.apply(state.settings());
                if (result.restartRequiredForModConfigs()) {
                    Logger.get().info("Some synchronized mod configurations may require a restart.");
                }
            }
        } catch (RuntimeException e) {
            Logger.get().error("Keep My Options startup completion failed", e);
        } finally {
            // Cleared even on failure, so a second finishStartup call stops at the null check.
            startupState = null;
        }
    }

    /**
     * Carries the early-phase results to finishStartup; performedLoad is the loaded flag from the
     * auto-load decision.
     */
    private record StartupState(
        ConfigManager manager,
        ModSettings settings,
        boolean performedLoad,
        boolean initialExportRequired
    ) {
    }
}
