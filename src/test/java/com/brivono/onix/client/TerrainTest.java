/*
 * Runs the terrain changes in the launched client and measures them through the device's frame
 * statistics. frames resets those statistics before each tick, so the returned statistics describe
 * only the last frame. pass picks one section layer's counts, and mesh reads a compiled section
 * mesh. The tests cover leaf face culling, batched solid draws and their fallback, compact
 * vertices, persistent tables with upload pacing, the submit ring and its timing probes, and the
 * one-time probe that latches multidraw off. The after-each disconnects and restores the flags.
 */
package com.brivono.onix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivono.onix.client.terrain.TerrainMultidraw;
import com.brivono.onix.client.terrain.TerrainShape;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.CompiledSectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 13-16 and 18 through the launched client, and the terrain rules they rest on. */
class TerrainTest {
    private final Minecraft mc = Minecraft.getInstance();

    @AfterEach
    void leave() {
        mc.disconnect();
        // Defaults: compact vertices on, submit depth 2, the other flags off.
        mc.wireframe = OnixConfig.leafCulling = OnixConfig.terrainPersistentTable = OnixConfig.uploadPacing = false;
        OnixConfig.terrainCompactVertices = true;
        OnixConfig.vkSubmitDepth = 2;
    }

    private GpuDevice.FrameStats frames(int n) {
        for (int i = 0; i < n; i++) {
            RenderSystem.getDevice().resetFrameStats();
            mc.runTick(true);
        }
        return RenderSystem.getDevice().frameStats();
    }

    private static GpuDevice.FrameStats.Counts pass(GpuDevice.FrameStats stats, ChunkSectionLayer layer) {
        return stats.passes.get("Section layer " + layer);
    }

    private CompiledSectionMesh mesh(int x, int y, int z) {
        // Section coordinates count 16-block units, so (0, 4, 0) covers blocks 0 to 15, 64 to 79
        // and 0 to 15.
        return (CompiledSectionMesh) mc.levelRenderer.getSectionRenderDispatcher().getSection(x, y, z).getSectionMesh();
    }

    @Test
    void leafCullingHidesFacesBetweenLeavesOnly() {
        Main.command(mc, "join leaves");
        Main.command(mc, "fill 0 64 4 2 66 6 oak_leaves");
        Main.command(mc, "set 1 65 5 birch_leaves");
        Main.command(mc, "fill 3 64 4 3 66 6 stone");
        frames(1);
        // A 3×3×3 block of leaves with no leaf culling draws every face: 27 × 6 = 162, less the 9
        // against the stone column = 153. The 1×3×3 stone column shows 9 + 9 + 3 + 3 + 3 + 3 = 30
        // faces, and each quad takes 6 indices.
        assertEquals(153 * 6, mesh(0, 4, 0).indexCount(ChunkSectionLayer.CUTOUT));
        assertEquals(30 * 6, mesh(0, 4, 0).indexCount(ChunkSectionLayer.SOLID));
        OnixConfig.leafCulling = true;
        Main.command(mc, "set 1 65 5 oak_leaves");
        frames(1);
        // With leaf culling on and all leaves oak, only the cube's outer faces remain: 6 × 9 = 54,
        // less 9 against the stone = 45.
        assertEquals(45 * 6, mesh(0, 4, 0).indexCount(ChunkSectionLayer.CUTOUT));
        assertEquals(30 * 6, mesh(0, 4, 0).indexCount(ChunkSectionLayer.SOLID));
    }

    @Test
    void multidrawBatchesSolidUpTo1024DrawsAndFallsBackToVanilla() {
        // Compact vertices off, so solid terrain takes the plain multidraw pipeline.
        OnixConfig.terrainCompactVertices = false;
        Main.command(mc, "join multidraw");
        // One stone every 16 blocks over 17 × 17 × 13 = 3757 positions puts many sections on
        // screen.
        for (int x = -128; x <= 128; x += 16)
            for (int z = -128; z <= 128; z += 16)
                for (int y = -64; y <= 128; y += 16) mc.level.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), 0);
        Main.command(mc, "set 0 65 5 glass");
        Main.command(mc, "set 17 65 5 glass");
        // High above and looking straight down, so the whole grid is in view.
        Main.command(mc, "tp 0.5 200 0.5 0 90");
        GpuDevice.FrameStats stats = frames(600);
        GpuDevice.FrameStats.Counts solid = pass(stats, ChunkSectionLayer.SOLID), glass = pass(stats, ChunkSectionLayer.TRANSLUCENT);
        assertEquals("onix:pipeline/solid_multidraw", solid.pipeline);
        assertTrue(solid.draws > 2048, "draws " + solid.draws);
        // Each call covers up to 1024 draws; 2500 draws, for example, take (2500 + 1023) / 1024 =
        // 3 calls.
        assertEquals((solid.draws + 1023) / 1024, solid.calls);
        assertEquals("minecraft:pipeline/translucent", glass.pipeline);
        // The glass blocks at x 0 and x 17 lie in two sections and stay on the vanilla pipeline,
        // one call each.
        assertEquals(2, glass.calls);
        assertEquals(2, glass.draws);
        OnixConfig.terrainPersistentTable = true;
        // Two frames to build the tables; the third uploads nothing outside the vertex buffers.
        frames(2);
        assertEquals(0, frames(1).otherBytes, "each of the 1024-draw batches keeps its own cached table");

        // Wireframe sends solid terrain back to the vanilla pipeline, with one call per draw.
        mc.wireframe = true;
        long fallbacks = TerrainMultidraw.fallbackCalls;
        solid = pass(frames(1), ChunkSectionLayer.SOLID);
        assertEquals("minecraft:pipeline/solid", solid.pipeline);
        assertEquals(solid.draws, solid.calls);
        assertTrue(TerrainMultidraw.fallbackCalls > fallbacks);
    }

    @Test
    void compactVerticesHalveSolidUploadsAndDrawAtStride16() {
        Main.command(mc, "join compact");
        assertTrue(TerrainMultidraw.compactActive());
        long saved = TerrainMultidraw.compactBytesSaved.sum();
        Main.command(mc, "set -20 64 5 stone");
        Main.command(mc, "set 0 64 5 stone");
        Main.command(mc, "set 0 66 5 glass");
        GpuDevice.FrameStats stats = frames(1);
        // Two stone blocks: 2 × 6 faces × 4 vertices at 16 bytes = 768.
        assertEquals(2 * 6 * 4 * 16L, stats.bytesByBuffer.get("SOLID vertices"));
        // One glass block keeps 28-byte vertices: 6 × 4 × 28 = 672.
        assertEquals(6 * 4 * 28L, stats.bytesByBuffer.get("TRANSLUCENT vertices"));
        // 12 bytes saved per solid vertex: 48 × 12 = 576.
        assertEquals(2 * 6 * 4 * 12L, TerrainMultidraw.compactBytesSaved.sum() - saved);
        assertEquals("onix:pipeline/solid_compact", pass(stats, ChunkSectionLayer.SOLID).pipeline);
        var draw = mc.levelRenderer.prepareChunkRenders(new Matrix4f()).drawsPerLayer().get(ChunkSectionLayer.SOLID).get(1);
        // baseVertex counts 16-byte vertices, so times 16 it matches the byte offset of the
        // section at (0, 64, 5).
        assertEquals(mesh(0, 4, 0).vertexOffset(ChunkSectionLayer.SOLID), draw.baseVertex() * 16L);

        // Even positions outside 0 to 16 come back within 1/4096 of a block.
        for (float p : new float[] {-8f, 0f, 0.3f, 15.999f, 16f, 23.9f})
            assertTrue(TerrainMultidraw.transcodeRoundtripError(p) <= 1 / 4096.0, "position " + p);
        // 27 bytes is no whole number of 28-byte vertices, so the buffer is returned as is.
        // Translucent data is never transcoded. Cutout data of 56 bytes, two vertices, shrinks to
        // 32.
        ByteBuffer odd = ByteBuffer.allocateDirect(27);
        assertSame(odd, TerrainMultidraw.transcodeForUpload(ChunkSectionLayer.SOLID, odd));
        ByteBuffer whole = ByteBuffer.allocateDirect(56);
        assertSame(whole, TerrainMultidraw.transcodeForUpload(ChunkSectionLayer.TRANSLUCENT, whole));
        assertEquals(32, TerrainMultidraw.transcodeForUpload(ChunkSectionLayer.CUTOUT, whole).remaining());
    }

    @Test
    void persistentTablesPacingAndFrameSkip() {
        OnixConfig.terrainCompactVertices = false;
        OnixConfig.terrainPersistentTable = OnixConfig.uploadPacing = true;
        // A budget of 4 allows at most four visible dirty sections to be rebuilt per frame. The
        // loop checks each frame's drop until none are left.
        OnixConfig.uploadPacingBudget = 4;
        Main.command(mc, "join hidden");
        frames(2);
        // The fill spans x -40 to 40 and z 10 to 40, crossing enough sections to dirty more than
        // 8.
        Main.command(mc, "fill -40 60 10 40 60 40 stone");
        int dirty = dirtyVisible(), before;
        assertTrue(dirty > 8);
        do {
            before = dirty;
            frames(1);
            dirty = dirtyVisible();
            assertTrue(before - dirty <= 4, before + " -> " + dirty);
        } while (dirty > 0);

        // Two frames to settle; then a still frame uploads nothing else, binds cached tables, and
        // neither rebuilds buckets nor captures.
        frames(2);
        long binds = TerrainMultidraw.cachedBinds, rebuilds = TerrainMultidraw.bucketRebuilds, captures = TerrainShape.winCaptures;
        GpuDevice.FrameStats still = frames(1);
        assertEquals(0, still.otherBytes);
        assertTrue(TerrainMultidraw.cachedBinds > binds);
        assertEquals(rebuilds, TerrainMultidraw.bucketRebuilds);
        assertEquals(captures, TerrainShape.winCaptures);

        // Moving the camera causes one capture. A block change causes another capture and rebuilds
        // buckets.
        Main.command(mc, "tp 0.5 64 1.5");
        frames(1);
        assertEquals(captures + 1, TerrainShape.winCaptures);
        rebuilds = TerrainMultidraw.bucketRebuilds;
        Main.command(mc, "set 0 61 12 stone");
        frames(1);
        assertEquals(captures + 2, TerrainShape.winCaptures);
        assertTrue(TerrainMultidraw.bucketRebuilds > rebuilds);
    }

    private int dirtyVisible() {
        int n = 0;
        for (SectionRenderDispatcher.RenderSection s : mc.levelRenderer.visibleSections()) if (s.dirtyState().isDirty()) n++;
        return n;
    }

    @Test
    void submitDepthSetsTheRingAndProbesRestartEachFrame() {
        // Each pair is the requested depth and the ring size used: 4 stays 4, 9 is held to 6, 1 is
        // raised to 2. The pool slot is the submit index modulo the ring size. After ten submits,
        // the gap between submitted and completed equals the ring size.
        for (int[] depth : new int[][] {{4, 4}, {9, 6}, {1, 2}}) {
            OnixConfig.vkSubmitDepth = depth[0];
            VulkanCommandEncoder encoder = new VulkanCommandEncoder(RenderSystem.getDevice());
            for (int i = 0; i < 10; i++) {
                assertEquals(encoder.submitIndex() % depth[1], encoder.currentCommandPool().slot());
                encoder.submit();
            }
            assertEquals(depth[1], encoder.submitIndex() - encoder.completedIndex());
        }

        Main.command(mc, "join probes");
        frames(1);
        // After one frame, the submit, acquire and present probes all hold time. An extra submit
        // adds to the submit time, and prepareChunkRenders zeroes all four, client tick included.
        long submit = TerrainMultidraw.vkSubmitNanosThisFrame;
        assertTrue(submit > 0 && TerrainMultidraw.vkAcquireNanosThisFrame > 0 && TerrainMultidraw.vkPresentNanosThisFrame > 0);
        RenderSystem.getDevice().createCommandEncoder().submit();
        assertTrue(TerrainMultidraw.vkSubmitNanosThisFrame > submit);
        mc.levelRenderer.prepareChunkRenders(new Matrix4f());
        assertEquals(0, TerrainMultidraw.vkSubmitNanosThisFrame + TerrainMultidraw.vkAcquireNanosThisFrame
                + TerrainMultidraw.vkPresentNanosThisFrame + TerrainMultidraw.clientTickNanosThisFrame);
    }

    @Test
    void sodiumAtTheFirstProbeLatchesMultidrawOffWithItsReason() throws Exception {
        // The probe runs once a session; this session already ran it, so its state goes back to unprobed.
        Field state = TerrainMultidraw.class.getDeclaredField("state");
        state.setAccessible(true);
        Object active = state.get(null);
        // The field's own type, cast to Enum, sets UNPROBED without naming the private enum.
        state.set(null, Enum.valueOf(state.getType().asSubclass(Enum.class), "UNPROBED"));
        // A relative path, so the mods folder under the working directory.
        Path mod = Path.of("mods/sodium/fabric.mod.json");
        Files.createDirectories(mod.getParent());
        Files.writeString(mod, "{\"id\": \"sodium\"}");
        try {
            Main.command(mc, "join sodium");
            Main.command(mc, "set 0 64 5 stone");
            frames(2);
            // Deleted before the checks, so the result rests on what the probe latched, not on the
            // file.
            Files.delete(mod);
            assertFalse(TerrainMultidraw.compactActive());
            assertEquals("terrain multidraw off: Sodium detected — it owns the terrain path"
                    + " | compact vertices off (active on world join when eligible)", TerrainMultidraw.statusLine());
            // The file is gone, yet a new world still draws solid terrain on the vanilla pipeline:
            // the latch holds for the session.
            Main.command(mc, "join again");
            Main.command(mc, "set 0 64 5 stone");
            assertEquals("minecraft:pipeline/solid", pass(frames(2), ChunkSectionLayer.SOLID).pipeline);
            assertFalse(TerrainMultidraw.active());
        } finally {
            Files.deleteIfExists(mod);
            // The saved state goes back so later tests find multidraw as it was.
            state.set(null, active);
        }
    }
}
