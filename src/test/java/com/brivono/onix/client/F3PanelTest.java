/*
 * Checks the minimal F3 panel through the text ops of the last GUI frame. screen joins every text
 * op with a bar, so a label and its value, drawn as separate ops, read as label, bar, value. The
 * test toggles F3 and the config keys f3GpuMeter and minimalF3, and checks that the
 * GPU_UTILIZATION entry's status and the client's GPU utilization follow the panel.
 */
package com.brivono.onix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.gui.components.debug.DebugScreenEntryStatus;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 6: the minimal F3 panel, its GPU meter entry, and vanilla's screen when it is off. */
class F3PanelTest {
    private final Minecraft mc = Minecraft.getInstance();

    @AfterEach
    void leave() throws Exception {
        Session.leave(mc);
    }

    private List<GuiGraphicsExtractor.Op> texts() {
        return mc.gameRenderer.lastGui().ops().stream().filter(op -> op.text() != null).toList();
    }

    private String screen() {
        return String.join("|", texts().stream().map(GuiGraphicsExtractor.Op::text).toList());
    }

    private DebugScreenEntryStatus gpuEntry() {
        return mc.debugEntries.getStatus(DebugScreenEntries.GPU_UTILIZATION);
    }

    @Test
    void thePanelShowsItsLinesInItsColoursAndHoldsTheGpuEntryWhileUp() throws Exception {
        Main.command(mc, "join panel");
        Main.command(mc, "f3");
        Main.command(mc, "run 1.2");
        String screen = screen();
        // Each fragment spans op boundaries; for example, the position is drawn as five ops: 0.5,
        // the slash separators, 64.0 and 0.5.
        for (String part : List.of("FPS |", "avg ", "(1s)", "Frame time |", "Lows |1% |", "TPS |", "GPU |", "%|   CPU |",
                "Mem |", "XYZ |0.5| / |64.0| / |0.5", "Facing |South|  +Z", "Biome |Plains", "Entities |1")) {
            assertTrue(screen.contains(part), part + " in " + screen);
        }
        // Label and value are separate ops with their own ARGB colours, so each colour is checked
        // on its own op.
        assertTrue(texts().stream().anyMatch(op -> op.text().equals("Biome ") && op.color() == 0xFFB0B0B0));
        assertTrue(texts().stream().anyMatch(op -> op.text().equals("Plains") && op.color() == 0xFF66D9D9));
        // While the panel is up, the GPU entry is held in the overlay, so a utilization reading
        // exists.
        assertEquals(DebugScreenEntryStatus.IN_OVERLAY, gpuEntry());
        assertTrue(mc.getGpuUtilization() >= 0);

        Main.command(mc, "f3");
        Main.command(mc, "frames 2");
        // Closing F3 sets the entry to NEVER, and utilization then reads NaN.
        assertEquals(DebugScreenEntryStatus.NEVER, gpuEntry());
        assertTrue(Double.isNaN(mc.getGpuUtilization()));

        Main.command(mc, "f3");
        Session.config(mc, "f3GpuMeter=false");
        Main.command(mc, "frames 2");
        assertEquals(DebugScreenEntryStatus.NEVER, gpuEntry());
        // With the meter off, the panel still draws the GPU label, with the value off.
        assertTrue(screen().contains("GPU |off|"));

        Session.config(mc, "minimalF3=false");
        Main.command(mc, "frames 1");
        // With minimalF3=false the vanilla debug screen is drawn instead.
        assertTrue(screen().startsWith("Minecraft 26.2 (vanilla debug screen)|"), screen());
    }
}
