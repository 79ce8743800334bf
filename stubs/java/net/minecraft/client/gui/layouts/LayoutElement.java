package net.minecraft.client.gui.layouts;

/** Stand-in for Minecraft's LayoutElement: something placed at a position with a size. */
public interface LayoutElement {
    int getX();

    int getY();

    int getWidth();

    int getHeight();

    void setX(int x);

    void setY(int y);
}
