// Stand-in for Minecraft's GuiGraphicsExtractor: records the fills, gradients and text of a GUI frame.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

public class GuiGraphicsExtractor {
    /** One recorded draw: a fill (text null) or a text run; a gradient has colorBottom != color. */
    public record Op(int x1, int y1, int x2, int y2, int color, int colorBottom, String text) {
    }

    private final List<Op> ops = new ArrayList<>();

    public void fill(int x1, int y1, int x2, int y2, int color) {
        ops.add(new Op(x1, y1, x2, y2, color, color, null));
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
        ops.add(new Op(x1, y1, x2, y2, colorTop, colorBottom, null));
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        ops.add(new Op(x, y, x + font.width(text), y + Font.LINE_HEIGHT, color, color, text));
    }

    public List<Op> ops() {
        return ops;
    }
}
