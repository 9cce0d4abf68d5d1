// Stand-in for Minecraft's DebugScreenOverlay: the vanilla F3 screen, drawn as plain white lines.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class DebugScreenOverlay {
    private final Minecraft minecraft;

    public DebugScreenOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public boolean showDebugScreen() {
        return minecraft.debugEntries.isOverlayVisible();
    }

    public void extractRenderState(GuiGraphicsExtractor graphics) {
        if (!showDebugScreen()) return;
        // Only a version line, fps, position, facing and entity count, in one left column;
        // Minecraft's F3 screen shows many more lines plus a right-hand column.
        List<String> lines = new ArrayList<>();
        lines.add("Minecraft 26.2 (vanilla debug screen)");
        lines.add(minecraft.getFps() + " fps");
        if (minecraft.player != null && minecraft.level != null) {
            lines.add(String.format("XYZ: %.3f / %.5f / %.3f", minecraft.player.getX(), minecraft.player.getY(), minecraft.player.getZ()));
            lines.add("Facing: " + minecraft.player.getDirection().getName());
            lines.add("E: " + minecraft.level.getEntityCount());
        }
        int y = 2;
        for (String line : lines) {
            graphics.fill(1, y - 1, 2 + minecraft.font.width(line) + 1, y + Font.LINE_HEIGHT, 0x90505050);
            graphics.text(minecraft.font, line, 2, y, 0xFFE0E0E0, false);
            y += Font.LINE_HEIGHT;
        }
    }
}
