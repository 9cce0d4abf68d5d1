// Stand-in for Minecraft's Font: a fixed 6-pixel advance per character, 9 pixels high.
package net.minecraft.client.gui;

public class Font {
    public static final int LINE_HEIGHT = 9;

    public int width(String text) {
        return text.length() * 6;
    }
}
