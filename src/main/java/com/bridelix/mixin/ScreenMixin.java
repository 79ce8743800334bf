/*
 * Draws the FeedbackOverlay on every screen after render and after renderWithTooltip return, so it
 * sits on top of each screen's own drawing.
 */
package com.bridelix.mixin;

import com.bridelix.FeedbackOverlay;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
public abstract class ScreenMixin {

    @Inject(method = "render", at = @At("RETURN"))
    private void bridelix$renderFeedback(GuiGraphics context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        FeedbackOverlay.render(context);
    }

    /**
     * Hooked as well so the overlay also appears when rendering goes through renderWithTooltip.
     */
    @Inject(method = "renderWithTooltip", at = @At("RETURN"))
    private void bridelix$renderFeedbackWithTooltip(GuiGraphics context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        FeedbackOverlay.render(context);
    }
}
