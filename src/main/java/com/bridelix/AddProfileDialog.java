/*
 * Collects a profile name and one icon, then saves the current settings as a new profile tagged
 * with that icon. init lays out a name box, a clickable grid of icon buttons and Create/Cancel
 * buttons. render paints the icon textures over those buttons, using the same grid arithmetic, and
 * frames the selected one. Choosing an icon stores it in selectedIcon and rebuilds the widgets.
 * Create hands the save and the icon write to OperationExecutor and returns to the parent screen
 * only on success.
 */
package com.bridelix;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Minimal dialog for creating a new profile from the current options with a chosen icon.
 */
public final class AddProfileDialog extends Screen
{
    /**
     * The grid constants are shared by init and render; both must compute the same positions, or
     * the drawn icons stop lining up with their clickable buttons.
     */
    private static final int BUTTON_WIDTH = 300;
    private static final int BUTTON_HEIGHT = 20;
    private static final int ICON_DISPLAY_SIZE = 28;
    private static final int ICON_SPACING = 6;
    private static final int ICONS_PER_ROW = 8;
    /**
     * Textures are drawn 20 px square and centred in each 28 px button, leaving a 4 px margin on
     * every side.
     */
    private static final int ICON_PIXEL_SIZE = 20;

    private final Screen parent;
    private final ConfigManager configManager;
    private final ModSettings settings;
    private final ProfileManager profileManager;
    private EditBox nameField;
    /**
     * Kept across rebuildWidgets because it is a field, so the chosen icon stays selected after
     * each click; CROWN is the choice shown when the dialog opens.
     */
    private ProfileIcon selectedIcon = ProfileIcon.CROWN;

    public AddProfileDialog(Screen parent, ConfigManager configManager, ModSettings settings, ProfileManager profileManager)
    {
        super(Component.translatable("text.bridelix.add_profile.title"));
        this.parent = parent;
        this.configManager = configManager;
        this.settings = settings;
        this.profileManager = profileManager;
    }

    @Override
    protected void init()
    {
        int centerX = this.width / 2;
        int buttonX = centerX - BUTTON_WIDTH / 2;
        int y = 45;

        // Pre-filled name when the dialog opens; a rebuild keeps what was typed.
        String typedName = this.nameField == null ? "Default" : this.nameField.getValue();
        this.nameField = new EditBox(this.font, buttonX, y, BUTTON_WIDTH, BUTTON_HEIGHT, Component.translatable("text.bridelix.advanced.profile_name"));
        // The box itself refuses input beyond 64 characters, so the name passed to saveProfile is
        // never longer than that.
        this.nameField.setMaxLength(64);
        this.nameField.setValue(typedName);
        this.addWidget(this.nameField);
        this.addRenderableWidget(this.nameField);

        y += 36;

        // Eight 28 px cells with 6 px gaps between them: 8 * 34 - 6 = 266 px wide, so on a 400 px
        // wide screen gridX is 200 - 133 = 67.
        int gridWidth = ICONS_PER_ROW * (ICON_DISPLAY_SIZE + ICON_SPACING) - ICON_SPACING;
        int gridX = centerX - gridWidth / 2;
        int iconRow1Y = y;
        // With y at 81, the second row starts at 81 + 28 + 6 + 8 = 123, an extra 8 px below the
        // usual gap; render hard-codes the same 81.
        int iconRow2Y = y + ICON_DISPLAY_SIZE + ICON_SPACING + 8;

        ProfileIcon[] icons = ProfileIcon.values();
        for (int i = 0; i < icons.length; i++)
        {
            ProfileIcon icon = icons[i];
            // Indexes 0 to 7 fill the first row from left to right and index 8 starts the second
            // row, e.g. index 10 lands in column 2 at x = gridX + 68.
            int row = i / ICONS_PER_ROW;
            int col = i % ICONS_PER_ROW;
            int ix = gridX + col * (ICON_DISPLAY_SIZE + ICON_SPACING);
            int iy = (row == 0) ? iconRow1Y : iconRow2Y;

            // The buttons carry no text; render paints the icon texture over them. Clicking
            // rebuilds the widgets so the frame moves to the new selection, and init carries the
            // typed name over.
            this.addRenderableWidget(Button.builder(Component.empty(), btn ->
            {
                this.selectedIcon = icon;
                this.rebuildWidgets();
            }).bounds(ix, iy, ICON_DISPLAY_SIZE, ICON_DISPLAY_SIZE).build());
        }

        // Create sits 20 px below the second row, at 123 + 28 + 20 = 171, which leaves room for
        // the selected-icon caption that render draws at 155.
        y = iconRow2Y + ICON_DISPLAY_SIZE + 20;

        this.addRenderableWidget(Button.builder(Component.translatable("text.bridelix.add_profile.create"), btn ->
        {
            String name = this.nameField.getValue().trim();
            // A name that is empty after trimming is ignored without any message, and the dialog
            // stays open.
            if (name.isBlank())
            {
                return;
            }
            // The first block does the work, the second runs on success and the third on failure;
            // submit returns false when it refuses the job, and that case is reported as busy.
            boolean submitted = OperationExecutor.submit(this.minecraft, () -> {
                this.configManager.saveProfile(name, this.settings);
                // saveProfile recorded the times through its own ProfileManager; re-read them so
                // setIcon does not save over them.
                this.profileManager.load();
                this.profileManager.setIcon(name, this.selectedIcon);
            }, () -> {
                Feedback.success("text.bridelix.chat.profile_save_success", name);
                this.onClose();
            }, error -> {
                Feedback.error(error.getMessage());
                // Rebuilding creates fresh, active buttons, which undoes the disabling done below
                // and lets the user try again with the typed name kept.
                this.rebuildWidgets();
            });
            if (submitted)
            {
                // While the job is pending, every button is deactivated, including the icon grid
                // and Cancel, so no second save or selection change can start; the name box is not
                // a Button and stays editable.
                for (GuiEventListener element : this.children())
                {
                    if (element instanceof Button button)
                    {
                        button.active = false;
                    }
                }
            }
            else
            {
                Feedback.warning("text.bridelix.operation.busy");
            }
        }).bounds(buttonX, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());

        y += BUTTON_HEIGHT + 4;
        this.addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), btn -> this.onClose())
            .bounds(buttonX, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta)
    {
        // Widgets are drawn first and the texts and icon textures afterwards, so the textures
        // appear on top of the empty icon buttons.
        this.renderBackground(context, mouseX, mouseY, delta);
        super.render(context, mouseX, mouseY, delta);

        context.drawCenteredString(this.font, this.title, this.width / 2, 20, 0xFFFFFF);

        Component selectIcon = Component.translatable("text.bridelix.add_profile.select_icon").withStyle(ChatFormatting.GRAY);
        context.drawCenteredString(this.font, selectIcon, this.width / 2, 32, 0xFFFFFF);

        int centerX = this.width / 2;
        int gridWidth = ICONS_PER_ROW * (ICON_DISPLAY_SIZE + ICON_SPACING) - ICON_SPACING;
        int gridX = centerX - gridWidth / 2;
        // Must equal the y that init reaches for the first icon row: 45 + 36 = 81.
        int iconRow1Y = 81;
        int iconRow2Y = iconRow1Y + ICON_DISPLAY_SIZE + ICON_SPACING + 8;

        ProfileIcon[] icons = ProfileIcon.values();
        for (int i = 0; i < icons.length; i++)
        {
            ProfileIcon icon = icons[i];
            int row = i / ICONS_PER_ROW;
            int col = i % ICONS_PER_ROW;
            int ix = gridX + col * (ICON_DISPLAY_SIZE + ICON_SPACING);
            int iy = (row == 0) ? iconRow1Y : iconRow2Y;
            boolean isSelected = icon == this.selectedIcon;

            // (28 - 20) / 2 = 4, which centres the texture inside its button.
            int iconX = ix + (ICON_DISPLAY_SIZE - ICON_PIXEL_SIZE) / 2;
            int iconY = iy + (ICON_DISPLAY_SIZE - ICON_PIXEL_SIZE) / 2;
            TextureCompat.draw(context, icon.textureId(), iconX, iconY, ICON_PIXEL_SIZE);

            if (isSelected)
            {
                // The eight fills draw two nested one-pixel gold outlines around the button, and
                // the check mark sits 8 px left of its right edge and 8 px above its top.
                int goldColor = ChatFormatting.GOLD.getColor();
                context.fill(ix - 2, iy - 2, ix + ICON_DISPLAY_SIZE + 2, iy - 1, goldColor);
                context.fill(ix - 2, iy + ICON_DISPLAY_SIZE + 2, ix + ICON_DISPLAY_SIZE + 2, iy + ICON_DISPLAY_SIZE + 3, goldColor);
                context.fill(ix - 2, iy - 2, ix - 1, iy + ICON_DISPLAY_SIZE + 3, goldColor);
                context.fill(ix + ICON_DISPLAY_SIZE + 2, iy - 2, ix + ICON_DISPLAY_SIZE + 3, iy + ICON_DISPLAY_SIZE + 3, goldColor);
                context.fill(ix - 1, iy - 1, ix + ICON_DISPLAY_SIZE + 1, iy, goldColor);
                context.fill(ix - 1, iy + ICON_DISPLAY_SIZE + 1, ix + ICON_DISPLAY_SIZE + 1, iy + ICON_DISPLAY_SIZE + 2, goldColor);
                context.fill(ix - 1, iy - 1, ix, iy + ICON_DISPLAY_SIZE + 2, goldColor);
                context.fill(ix + ICON_DISPLAY_SIZE + 1, iy - 1, ix + ICON_DISPLAY_SIZE + 2, iy + ICON_DISPLAY_SIZE + 2, goldColor);
                context.drawString(this.font, Component.literal("\u2714").withStyle(ChatFormatting.GOLD), ix + ICON_DISPLAY_SIZE - 8, iy - 8, goldColor);
            }
        }

        // Shows the enum constant's own name rather than a translated label, e.g. CROWN.
        Component selectedText = Component.translatable("text.bridelix.add_profile.selected").append(": ")
            .append(Component.literal(this.selectedIcon.name()).withStyle(ChatFormatting.GOLD));
        context.drawCenteredString(this.font, selectedText, this.width / 2, iconRow2Y + ICON_DISPLAY_SIZE + 4, 0xFFFFFF);
    }

    @Override
    public void onClose()
    {
        // Goes back to the screen that opened the dialog instead of leaving the GUI; nothing
        // happens when no client is attached.
        if (this.minecraft != null)
        {
            this.minecraft.setScreen(this.parent);
        }
    }
}
