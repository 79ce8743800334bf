/*
 * Adds a small blue "K" button to the options screen that opens a BrideLixScreen built with this
 * screen as its argument. After the screen's init returns, the button is created, registered and
 * placed beside an anchor widget. The anchor is found by walking the whole widget tree: the online
 * button first, then a widget whose class name mentions lock, then the widget right of the
 * difficulty control. The anchor's width is remembered so later repositioning restores it before
 * deciding again whether to shrink it. In smoke runs the final spot is checked once per init
 * against every other widget.
 */
package com.bridelix.mixin;

import com.bridelix.BrideLixScreen;
import com.bridelix.Logger;
import com.bridelix.OptionsScreenRefresh;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.LayoutElement;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(OptionsScreen.class)
public abstract class OptionsScreenMixin extends Screen implements OptionsScreenRefresh {

    @Unique
    private static final int K_BUTTON_SIZE = 20;

    @Unique
    private Button bridelix$kButton = null;

    /**
     * Compared by identity so a repeated refresh on the same anchor restores its width instead of
     * shrinking it again each time.
     */
    @Unique
    private AbstractWidget bridelix$reservedAnchor = null;

    /**
     * The anchor's width before any shrinking done here.
     */
    @Unique
    private int bridelix$reservedAnchorWidth;

    /**
     * Reset on each init so the smoke overlap check runs once per init.
     */
    @Unique
    private boolean bridelix$smokeLayoutValidated;

    protected OptionsScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "init", at = @At("RETURN"))
    private void bridelix$addKIcon(CallbackInfo ci) {
        // Clearing the reservation makes the next refresh record the width of whatever anchor the
        // rebuilt screen has, instead of restoring a stale one.
        bridelix$reservedAnchor = null;
        bridelix$smokeLayoutValidated = false;
        bridelix$kButton = Button.builder(Component.literal("K").withStyle(ChatFormatting.BLUE), btn -> {
            Minecraft client = Minecraft.getInstance();
            if (client != null) {
                client.setScreen(new BrideLixScreen(this));
            }
        }).bounds(0, 0, K_BUTTON_SIZE, K_BUTTON_SIZE).build();

        addRenderableWidget(bridelix$kButton);
        // Positioned only after registration, because the anchor search walks the screen's current
        // children.
        bridelix$refreshKButtonPosition();
    }

    @Override
    @Unique
    public void bridelix$rebuildAfterProfileLoad() {
        // Dropping the old button and anchor stops any refresh from touching them before init
        // creates new ones.
        bridelix$kButton = null;
        bridelix$reservedAnchor = null;
        rebuildWidgets();
    }

    @Override
    @Unique
    public void bridelix$refreshKButtonPosition() {
        if (bridelix$kButton == null) {
            return;
        }

        AbstractWidget anchor = bridelix$findAnchorButton();
        // Restoring the original width first makes the room check below see the full width, so the
        // shrink is applied once, not cumulatively.
        if (anchor != null && anchor == bridelix$reservedAnchor) {
            anchor.setWidth(bridelix$reservedAnchorWidth);
        } else {
            bridelix$reservedAnchor = anchor;
            bridelix$reservedAnchorWidth = anchor == null ? 0 : anchor.getWidth();
        }

        int anchorX;
        int anchorY;
        int anchorW;
        int anchorH;

        if (anchor != null) {
            anchorX = anchor.getX();
            anchorY = anchor.getY();
            anchorW = anchor.getWidth();
            anchorH = anchor.getHeight();
        } else {
            // Fallback geometry when no anchor is found: on a 854-wide screen this gives anchorX
            // 431 and width 150, so kX becomes 585.
            anchorX = this.width / 2 + 4;
            anchorY = this.height / 6 - 6;
            anchorW = 150;
            anchorH = 20;
        }

        int kX = anchorX + anchorW + 4;
        int kY = anchorY;

        // Example: width 320, anchor at x 164 with width 150 gives kX 318, and 338 > 318; the
        // anchor shrinks to 126 and kX becomes 294, 4 pixels past its new right edge at 290.
        if (kX + K_BUTTON_SIZE > this.width - 2) {
            // Not enough room on the right: shrink the anchor to make space, or fall back to the top-right corner
            if (anchor != null && anchorW >= K_BUTTON_SIZE * 2 + 4) {
                anchor.setWidth(anchorW - K_BUTTON_SIZE - 4);
                kX = anchorX + anchorW - K_BUTTON_SIZE;
            } else {
                // Math.max keeps the button at least 2 pixels from the left edge on very narrow
                // screens.
                kX = Math.max(2, this.width - K_BUTTON_SIZE - 2);
                kY = 2;
            }
        }

        bridelix$kButton.setX(kX);
        bridelix$kButton.setY(kY);
        bridelix$validateSmokeLayout();
    }

    @Unique
    private void bridelix$validateSmokeLayout() {
        // Runs only in a smoke run (the system property, or the environment variable equal to
        // "true" in any case, as in KeyBindings), and only once per init. Any overlap throws so a
        // smoke run fails loudly.
        if (!(Boolean.getBoolean("bridelix.smokeOpenMenu") || "true".equalsIgnoreCase(System.getenv("KMO_SMOKE_OPEN_MENU")))
                || bridelix$smokeLayoutValidated) {
            return;
        }

        List<AbstractWidget> widgets = new ArrayList<>();
        // The collected list includes the K button itself, which the loop skips.
        bridelix$collectAllWidgets(this, widgets);

        for (AbstractWidget widget : widgets) {
            if (widget == bridelix$kButton || !bridelix$overlaps(bridelix$kButton, widget)) {
                continue;
            }

            throw new IllegalStateException("K button overlaps " + widget.getClass().getName());
        }

        bridelix$smokeLayoutValidated = true;
        Logger.get().info("K button layout smoke test passed at " + bridelix$kButton.getX() + "," + bridelix$kButton.getY() + ".");
    }

    @Unique
    private boolean bridelix$overlaps(AbstractWidget left, AbstractWidget right) {
        // Strict comparisons mean widgets that only share an edge do not count as overlapping,
        // e.g. one ending at x 100 and one starting at x 100.
        return left.getX() < right.getX() + right.getWidth()
                && left.getX() + left.getWidth() > right.getX()
                && left.getY() < right.getY() + right.getHeight()
                && left.getY() + left.getHeight() > right.getY();
    }

    @Unique
    private AbstractWidget bridelix$findAnchorButton() {
        List<AbstractWidget> allWidgets = new ArrayList<>();
        bridelix$collectAllWidgets(this, allWidgets);

        // Both the localized labels and raw keys or English text are matched, so the search still
        // works when translations are missing.
        String onlineText = Component.translatable("options.online").getString();
        String difficultyText = Component.translatable("options.difficulty").getString();

        AbstractWidget onlineButton = null;
        AbstractWidget difficultyButton = null;
        AbstractWidget lockButton = null;

        // Later matches overwrite earlier ones, so the last match in tree order wins for each
        // kind.
        for (AbstractWidget w : allWidgets) {
            Component message = w.getMessage();
            if (message != null) {
                String msgStr = message.getString();
                if (onlineText.equals(msgStr) || "options.online".equals(msgStr) || "Online...".equals(msgStr) || "Online".equals(msgStr)) {
                    onlineButton = w;
                }
                if (msgStr.contains(difficultyText) || msgStr.contains("Difficulty") || msgStr.contains("difficulty")) {
                    difficultyButton = w;
                }
            }

            String typeName = w.getClass().getSimpleName();
            if (typeName.contains("Lock") || typeName.contains("lock")) {
                lockButton = w;
            }
        }

        // Priority order: online button, then lock widget, then the difficulty control's right
        // neighbour, then the difficulty control itself.
        if (onlineButton != null) {
            return onlineButton;
        }
        if (lockButton != null) {
            return lockButton;
        }
        if (difficultyButton != null) {
            AbstractWidget rightNeighbor = findRightNeighbor(allWidgets, difficultyButton);
            if (rightNeighbor != null) {
                return rightNeighbor;
            }
            return difficultyButton;
        }
        return null;
    }

    @Unique
    private AbstractWidget findRightNeighbor(List<AbstractWidget> all, AbstractWidget base) {
        if (base == null) {
            return null;
        }
        int baseY = base.getY();
        int baseRight = base.getX() + base.getWidth();
        AbstractWidget neighbor = null;
        int minDist = Integer.MAX_VALUE;

        for (AbstractWidget w : all) {
            // Widgets within 4 pixels vertically count as the same row.
            if (w == base || Math.abs(w.getY() - baseY) > 4) {
                continue;
            }
            int wLeft = w.getX();
            // A widget starting up to 2 pixels inside the base still qualifies, so dist can be as
            // low as -2; the smallest dist wins. Example: base right edge 150, widgets at 154 and
            // 180 give 4 and 30, so 154 is chosen.
            if (wLeft >= baseRight - 2) {
                int dist = wLeft - baseRight;
                if (dist < minDist) {
                    minDist = dist;
                    neighbor = w;
                }
            }
        }
        return neighbor;
    }

    @Unique
    private void bridelix$collectAllWidgets(GuiEventListener element, List<AbstractWidget> out) {
        // Each widget is added before its children, giving a pre-order list that the anchor search
        // relies on for "last match wins".
        if (element instanceof AbstractWidget widget) {
            out.add(widget);
        }

        List<GuiEventListener> children = new ArrayList<>();
        if (element instanceof Screen s) children.addAll(s.children());
        if (element instanceof ContainerEventHandler container) children.addAll(container.children());
        if (element instanceof LayoutElement) {
            try {
                Field childrenField = LayoutElement.class.getDeclaredField("children");
                childrenField.setAccessible(true);
                @SuppressWarnings("unchecked")
                List<? extends GuiEventListener> widgetChildren = (List<? extends GuiEventListener>) childrenField.get(element);
                if (widgetChildren != null) children.addAll(widgetChildren);
            } catch (Exception ignored) {
                // If reflection fails, we just rely on standard children()
            }
        }

        for (GuiEventListener child : children) {
            bridelix$collectAllWidgets(child, out);
        }
    }
}
