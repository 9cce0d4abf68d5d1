/*
 * Replays one scripted scene with fastExtract and fastBeExtract on, and again with both off, and
 * requires the same entity and block-entity counts after every frames step. The second test checks
 * CullingState's scan counter, the eighth slices handed out by gateSections and the block-entity
 * filter beSections directly.
 */
package com.brivono.onix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 9: fast extract hands the section scan out in eighths; fast block-entity extract walks only sections with some. */
class FastExtractTest {
    private final Minecraft mc = Minecraft.getInstance();

    @AfterEach
    void leave() throws Exception {
        Session.leave(mc);
    }

    /**
     * Records one entry per frames line, three in all, then disconnects so the scene can be
     * replayed from a fresh join.
     */
    private List<String> scene() {
        List<String> drawn = new ArrayList<>();
        Main.command(mc, "join fast");
        for (String line : List.of("set 3 64 8 chest", "set -3 64 10 chest", "set 0 64 20 beacon", "set 10 66 40 sign",
                "spawn zombie 2 64 12", "spawn cow -5 64 30", "spawn zombie 0 64 -10", "frames 20",
                "tp 0.5 64 0.5 90 0", "frames 20", "set 5 64 5 stone", "tp 0.5 64 0.5 -30 0", "frames 9")) {
            Main.command(mc, line);
            if (line.startsWith("frames")) {
                drawn.add(mc.levelRenderer.frame().entities.size() + " entities, " + mc.levelRenderer.frame().blockEntities.size() + " block entities");
            }
        }
        mc.disconnect();
        return drawn;
    }

    @Test
    void whatIsDrawnEqualsTheRunWithBothOff() throws Exception {
        List<String> fast = scene();
        // The replay with both features off must give the same three counts in the same order.
        Session.config(mc, "fastExtract=false", "fastBeExtract=false");
        assertEquals(scene(), fast);
    }

    @Test
    void theScanIsSlicedInEighthsUntilABlockChangeOrANewFrustumAndTheBlockEntityPassIsFiltered() {
        Main.command(mc, "join slices");
        Main.command(mc, "set 3 64 8 chest");
        Main.command(mc, "frames 3");
        // winScanRuns counts full scans; eight more frames within the current slicing add none.
        long scans = CullingState.winScanRuns;
        Main.command(mc, "frames 8");
        assertEquals(scans, CullingState.winScanRuns);
        // A block change restarts the scan, adding one, and turning the camera to a new frustum
        // adds another.
        Main.command(mc, "set 5 64 5 stone");
        Main.command(mc, "frames 1");
        assertEquals(scans + 1, CullingState.winScanRuns);
        Main.command(mc, "tp 0.5 64 0.5 10 0");
        Main.command(mc, "frames 1");
        assertEquals(scans + 2, CullingState.winScanRuns);

        ObjectArrayList<Object> full = new ObjectArrayList<>();
        for (int i = 0; i < 20; i++) full.add(i);
        List<Integer> sizes = new ArrayList<>();
        // Each call hands out the next slice of the 20-entry list, and eight calls give these
        // slice sizes in order.
        for (int i = 0; i < 8; i++) sizes.add(CullingState.gateSections(full).size());
        assertEquals(List.of(3, 3, 3, 3, 3, 3, 2, 3), sizes);

        ObjectArrayList<?> visible = mc.levelRenderer.visibleSections();
        // Only visible sections whose mesh holds renderable block entities are kept; here that is
        // the one section with the chest.
        List<?> withBlockEntities = CullingState.beSections(visible);
        assertEquals(1, withBlockEntities.size());
        assertEquals(1, ((SectionRenderDispatcher.RenderSection) withBlockEntities.get(0)).getSectionMesh().getRenderableBlockEntities().size());
    }
}
