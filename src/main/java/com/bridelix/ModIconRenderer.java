/*
 * Draws the mod's GUI icons. Each Icon constant builds its texture location once, in the bridelix
 * namespace. draw hands that texture to TextureCompat as a square, and drawInButton works out the
 * icon's position inside a button before calling draw. Both methods do nothing for a null icon.
 */
package com.bridelix;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders GUI icons inside buttons and labels.
 * PNG files live at assets/bridelix/textures/gui_icons/<name>.png
 */
public final class ModIconRenderer {

   /**
    * Throwing here blocks instantiation even through reflection, since only the static methods are
    * used.
    */
   private ModIconRenderer() {
      throw new UnsupportedOperationException("Utility class");
   }

   public enum Icon {
      SAVE("save"),
      LOAD("load"),
      ADVANCED("advanced"),
      FEEDBACK("feedback"),
      MANAGE("manage"),
      DELETE("delete"),
      FAVORITE("favorite"),
      FAVORITE_EMPTY("favorite_empty"),
      SETTINGS("settings"),
      CONFIRM("confirm");

      private final ResourceLocation textureId;

      /**
       * For example, "save" becomes bridelix:textures/gui_icons/save.png.
       */
      Icon(String name) {
         this.textureId = ResourceLocation.fromNamespaceAndPath("bridelix", "textures/gui_icons/" + name + ".png");
      }

      public ResourceLocation textureId() {
         return this.textureId;
      }
   }

   public static void draw(GuiGraphics context, Icon icon, int x, int y, int size) {
      if (icon == null) {
         return;
      }
      TextureCompat.draw(context, icon.textureId(), x, y, size);
   }

   public static void drawInButton(GuiGraphics context, Icon icon, int buttonX, int buttonY, int buttonHeight, int iconSize, int padding) {
      if (icon == null) {
         return;
      }
      int iconX = buttonX + padding;
      // Centring example: button height 20 and icon 14 give 20 + (20 - 14) / 2 = 23 for a button
      // at y = 20; odd differences round down.
      int iconY = buttonY + ((buttonHeight - iconSize) / 2);
      draw(context, icon, iconX, iconY, iconSize);
   }
}
