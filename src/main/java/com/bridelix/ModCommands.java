package com.bridelix;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.client.Minecraft;

/**
 * Central registry for all {@code /kmo} and {@code /keepmyoption}
 * client-side Brigadier commands.
 *
 * Command tree:
 *   /kmo                          -> opens keepMyOption main screen
 *   /kmo config                   -> opens configuration screen
 *   /kmo save                     -> quick-saves current settings
 *   /kmo load                     -> quick-loads saved settings
 *   /kmo advanced on|off          -> toggles Advanced Mode
 *   /kmo profile save <name>      -> saves current settings as a named profile
 *   /kmo profile load <name>      -> loads a named profile
 *
 * Both {@code /kmo} and the full-word alias {@code /keepmyoption} are
 * registered from the same Brigadier tree via {@link #register}.
 */
final class ModCommands {

    private ModCommands() {
    }

    /**
     * Registers both {@code /kmo} and {@code /keepmyoption} on the given dispatcher.
     *
     * @param dispatcher the platform-provided Brigadier dispatcher <em>(generic
     *                   type keeps this class platform-agnostic)</em>
     * @param <S>        command source type (platform-specific)
     */
    static <S> void register(CommandDispatcher<S> dispatcher) {
        // Each root() call builds its own tree, so both literals accept exactly the same
        // sub-commands.
        dispatcher.register(root("keepmyoption"));
        dispatcher.register(root("kmo"));
    }

    /**
     * Builds the full command tree with the given literal as the root node.
     *
     * @param name root literal ({@code "kmo"} or {@code "keepmyoption"})
     */
    private static <S> LiteralArgumentBuilder<S> root(String name) {
        return LiteralArgumentBuilder.<S>literal(name)
            // /kmo  (bare, no sub-command)
            .executes(ModCommands::openMainMenu)
            // /kmo config
            .then(LiteralArgumentBuilder.<S>literal("config")
                .executes(ModCommands::openConfig))
            // /kmo save
            .then(LiteralArgumentBuilder.<S>literal("save")
                .executes(ModCommands::quickSave))
            // /kmo load
            .then(LiteralArgumentBuilder.<S>literal("load")
                .executes(ModCommands::quickLoad))
            // /kmo advanced on|off
            .then(LiteralArgumentBuilder.<S>literal("advanced")
                .then(LiteralArgumentBuilder.<S>literal("on")
                    .executes(ctx -> setAdvanced(true)))
                .then(LiteralArgumentBuilder.<S>literal("off")
                    .executes(ctx -> setAdvanced(false))))
            // /kmo profile save|load <name>
            .then(LiteralArgumentBuilder.<S>literal("profile")
                .then(LiteralArgumentBuilder.<S>literal("save")
                    .then(RequiredArgumentBuilder.<S, String>argument("name", StringArgumentType.greedyString())
                        .executes(ModCommands::saveProfile)))
                .then(LiteralArgumentBuilder.<S>literal("load")
                    .then(RequiredArgumentBuilder.<S, String>argument("name", StringArgumentType.greedyString())
                        .executes(ModCommands::loadProfile))));
    }

    /**
     * Opens the main BrideLix menu screen.
     *
     * Schedules the screen on {@link Minecraft#execute} so the call is safe
     * regardless of which thread Brigadier dispatches the command on.
     *
     * @param ctx Brigadier command context (unused; no arguments)
     * @param <S> source type (not used beyond the requirement to keep
     *            this lambda compatible with the generic tree)
     * @return 1 (Brigadier success convention)
     */
    private static <S> int openMainMenu(CommandContext<S> ctx) {
        Minecraft client = Minecraft.getInstance();
        // client.screen is read when the task runs, so closing the main screen returns to whatever
        // screen was open at that moment.
        client.execute(() -> client.setScreen(new BrideLixScreen(client.screen)));
        return 1;
    }

    /**
     * Opens the Cloth Config settings screen.
     *
     * @return 1 (Brigadier success convention)
     */
    private static <S> int openConfig(CommandContext<S> ctx) {
        Minecraft client = Minecraft.getInstance();
        client.execute(() -> {
            // Build fresh instances so the screen always shows live file contents.
            ConfigManager configManager = new ConfigManager();
            ModSettings settings = new ModSettings(configManager.globalStorage());
            client.setScreen(
                ClothConfigSettingsScreen.build(
                    client.screen,
                    configManager,
                    settings));
        });
        return 1;
    }

    /**
     * Saves the current settings through {@link OperationExecutor}.
     *
     * @return 1 if the task was submitted, 0 otherwise
     */
    private static <S> int quickSave(CommandContext<S> ctx) {
        // Settings are constructed on the calling thread. Only the save itself goes through
        // OperationExecutor.
        ConfigManager configManager = new ConfigManager();
        ModSettings settings = new ModSettings(configManager.globalStorage());
        boolean ok = OperationExecutor.submit(
            Minecraft.getInstance(),
            () -> configManager.saveMyOptions(settings),
            () -> Feedback.success("text.bridelix.chat.save_success"),
            err -> Feedback.error(err.getMessage()));
        // Returns 0 when the executor refuses the task. Unlike the manage screen, no busy warning
        // is shown.
        return ok ? 1 : 0;
    }

    /**
     * Loads saved values into the settings object and
     * immediately applies them to the running Minecraft session.
     *
     * @return 1 if the task was submitted, 0 otherwise
     */
    private static <S> int quickLoad(CommandContext<S> ctx) {
        ConfigManager configManager = new ConfigManager();
        ModSettings settings = new ModSettings(configManager.globalStorage());
        boolean ok = OperationExecutor.submit(
            Minecraft.getInstance(),
            () -> configManager.loadMyOptions(settings),
            () -> {
                // Applied only after the load succeeds. On error the running session keeps its
                // current values.
                LiveSettingsApplier.apply(settings);
                Feedback.success("text.bridelix.chat.load_success");
            },
            err -> Feedback.error(err.getMessage()));
        return ok ? 1 : 0;
    }

    /**
     * Saves the current settings as a named profile.
     *
     * @return 1 if the task was submitted, 0 otherwise
     */
    private static <S> int saveProfile(CommandContext<S> ctx) {
        // Holds the full remaining command text, which becomes the profile name.
        String name = StringArgumentType.getString(ctx, "name");
        ConfigManager configManager = new ConfigManager();
        ModSettings settings = new ModSettings(configManager.globalStorage());
        boolean ok = OperationExecutor.submit(
            Minecraft.getInstance(),
            () -> configManager.saveProfile(name, settings),
            () -> Feedback.success("text.bridelix.chat.profile_save_success", name),
            err -> Feedback.error(err.getMessage()));
        return ok ? 1 : 0;
    }

    /**
     * Loads a named profile into the settings object and immediately applies
     * the new values to the running Minecraft session.
     *
     * @return 1 if the task was submitted, 0 otherwise
     */
    private static <S> int loadProfile(CommandContext<S> ctx) {
        String name = StringArgumentType.getString(ctx, "name");
        ConfigManager configManager = new ConfigManager();
        ModSettings settings = new ModSettings(configManager.globalStorage());
        boolean ok = OperationExecutor.submit(
            Minecraft.getInstance(),
            () -> configManager.loadProfile(name, settings),
            () -> {
                LiveSettingsApplier.apply(settings);
                Feedback.success("text.bridelix.chat.profile_load_success", name);
            },
            err -> Feedback.error(err.getMessage()));
        return ok ? 1 : 0;
    }

    /**
     * Persists the Advanced Mode flag and confirms the change via the
     * standard feedback channel.
     *
     * @param enabled new value for the Advanced Mode flag
     * @return always 1 (Brigadier success convention)
     */
    private static int setAdvanced(boolean enabled) {
        ConfigManager configManager = new ConfigManager();
        ModSettings settings = new ModSettings(configManager.globalStorage());
        // Runs directly on the command thread, not through OperationExecutor, so no busy check
        // applies here.
        settings.setAdvanced(enabled);
        settings.save();
        // Use a language key so the confirmation message is localised.
        final String label = enabled ? "ON" : "OFF";
        Feedback.success("text.bridelix.chat.advanced_set", label);
        return 1;
    }
}
