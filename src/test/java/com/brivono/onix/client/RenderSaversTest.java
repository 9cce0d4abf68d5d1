/*
 * Runs the render savers in the launched client and checks that each one yields the same frame as
 * plain drawing. It then tests the rules of the geometry and light caches directly. frame packs a
 * frame's entity-buffer CRC and particle count into one long. step checks how much the vanilla,
 * capture and replay counters moved since its last call. Static imports of OnixConfig and
 * BeModelGeometry bring the flags and counters in unqualified, and tests flip those flags between
 * frames. The after-each puts every flag back and disconnects.
 */
package com.brivono.onix.client;

import static com.brivono.onix.client.BeModelGeometry.*;
import static com.brivono.onix.client.OnixConfig.*;
import static org.junit.jupiter.api.Assertions.*;

import com.brivono.onix.client.mixin.BufferBuilderAccessor;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.*;

import java.lang.management.ManagementFactory;
import java.util.*;
import java.util.zip.CRC32;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.*;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.core.*;
import net.minecraft.world.entity.InsideBlockEffectApplier.StepBasedCollector;

import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 10 to 12 through the launched client, then the rules of the geometry and light caches. */
class RenderSaversTest {
    private final Minecraft mc = Minecraft.getInstance();

    @AfterEach
    void defaults() {
        // Defaults: every saver on except the entity geometry cache.
        beGeometryCache = beBatchEmit = beCornerDedup = lightCaching = insideEffectSkip = true;
        particleScratch = itemTransformScratch = quadScratch = true;
        entityGeometryCache = false;
        mc.disconnect();
    }

    /** One frame: the CRC of its entity buffer and its particle vertex count. */
    private long frame(String... commands) {
        for (String c : commands) Main.command(mc, c);
        mc.runTick(true);
        LevelRenderer.Frame f = mc.levelRenderer.frame();
        // The 32-bit CRC shifted left by 20 fills bits 20 to 51. A vertex count below 2^20 stays
        // in the low bits, so one long compares both values.
        return crc(f.entityBuffer.vertexData()) << 20 | f.particleBuffer.vertexCount();
    }

    private static long crc(java.nio.ByteBuffer bytes) {
        CRC32 crc = new CRC32();
        // update consumes the buffer's remaining bytes. The duplicate shares the bytes but has its
        // own position, so the frame's buffer is left unread.
        crc.update(bytes.duplicate());
        return crc.getValue();
    }

    /**
     * Counter values at the previous step; null until the first call.
     */
    private long[] g;

    /** Asserts the vanilla renders, captures and replays since the last step. */
    private void step(long... counts) {
        long[] now = {winVanilla, winCaptures, winReplays};
        // The first call only records a baseline. For example, counters that go from 10, 2, 5 to
        // 13, 3, 6 pass step(3, 1, 1).
        if (g != null) assertArrayEquals(counts, new long[] {now[0] - g[0], now[1] - g[1], now[2] - g[2]});
        g = now;
    }

    @Test
    void job10ClosedChestIsCapturedThenReplayedWithTheSameBytes() {
        // The first frame, with the cache off, builds the scene. The second gives the reference
        // bytes every later frame must match.
        beGeometryCache = false;
        frame("join cache", "set 0 64 5 chest", "set 1 64 9 beacon", "spawn zombie 2.5 64 6.5");
        long vanilla = frame();
        beGeometryCache = true;
        // Baseline for the counters, taken before any frame with the cache on.
        step();
        assertEquals(vanilla, frame());
        step(4, 0, 0); // chest, beacon and the zombie's body and head
        assertEquals(vanilla, frame());
        step(3, 1, 1); // chest captured; the beacon overflows the capture and stays vanilla
        assertEquals(vanilla, frame());
        step(2, 0, 1);
        beBatchEmit = false;
        // With batch emit off, replayed geometry must still produce the reference bytes.
        assertEquals(vanilla, frame());
        entityGeometryCache = true;
        frame();
        step(3, 0, 2);
        assertEquals(vanilla, frame());
        step(0, 1, 2); // zombie captured
        // Opening the chest changes the picture, so this frame must differ from the reference.
        assertNotEquals(vanilla, frame("open 0 64 5"));
        step(1, 0, 1);
        for (int i = 0; i < 11; i++) frame(); // vanilla while the lid moves, captured once it holds still
        step(9, 1, 13);
    }

    private int[] lights() {
        LevelRenderer.Frame f = mc.levelRenderer.frame();
        // Packed light of the first entity in the frame and of its first block entity.
        return new int[] {f.entityLights.getInt(0), f.blockEntities.get(0).light()};
    }

    @Test
    void job11LightComesFromTheCachesUntilABlockChangesNearby() {
        frame("join light", "set 0 64 5 chest", "spawn zombie 2.5 64 6.5");
        frame();
        long hits = CullingState.winLightHits, calls = CullingState.winLightCalls;
        frame();
        // In a still frame, all three light lookups are cache hits.
        assertEquals(List.of(3L, 3L), List.of(CullingState.winLightCalls - calls, CullingState.winLightHits - hits));
        int zombie = lights()[0];
        frame("set 1 64 5 glowstone");
        int[] lit = lights();
        // Packed light keeps block light in bits 4 to 7 and sky light from bit 20. Glowstone (15)
        // next to the chest gives it 14, so the low byte is 14 << 4 = 224. The zombie's changed
        // value shows its cached light was dropped too.
        assertEquals(14 << 4, lit[1] & 0xFF);
        assertNotEquals(zombie, lit[0]);
        // With caching off, direct reads give the same values and count no hit.
        lightCaching = false;
        hits = CullingState.winLightHits;
        frame();
        assertArrayEquals(lit, lights());
        assertEquals(hits, CullingState.winLightHits);
        lightCaching = true;
        frame();
        frame("set 0 120 5 stone"); // more than a section above: only the light update reaches the chest's section
        // Sky light, read from bit 20, drops to 0 under the new stone, so the chest's cached value
        // was replaced.
        assertEquals(0, lights()[1] >>> 20);
    }

    @Test
    void job12SaversGiveTheSameOutputWithoutTheGarbage() {
        frame("join savers", "set 3 64 3 campfire", "spawn cow 3.5 64 3.5", "spawn item -1.5 64 4.5",
                "spawn item_display 1.5 65 4.5", "particles 8");
        long on = frame();
        // With the skip on, the collector is applied once, copied once and never copied empty.
        assertEquals(List.of(1, 1, 0), List.of(StepBasedCollector.applied, StepBasedCollector.copied,
                StepBasedCollector.copiedEmpty));
        // With those savers off, the frame is byte-identical but empty copies occur.
        particleScratch = itemTransformScratch = quadScratch = insideEffectSkip = false;
        assertEquals(on, frame());
        assertEquals(1, StepBasedCollector.applied);
        assertTrue(StepBasedCollector.copiedEmpty > 0);
        // Measured with the scratch savers off. Back on, the first call only warms up. The second
        // must allocate under 1000 bytes against more than 10000 without them.
        long off = allocated();
        particleScratch = itemTransformScratch = quadScratch = true;
        allocated();
        assertTrue(allocated() < 1000 && off > 10000, "allocated " + off);
    }

    /** Bytes allocated by drawing the frame's particles, an item transform and an item quad 100 times. */
    private long allocated() {
        // Fresh 1 KiB buffers and fixed inputs, built before the allocation counter is read so
        // they aren't counted.
        BufferBuilder particles = buffer(PrimitiveTopology.QUADS, DefaultVertexFormat.PARTICLE), items = entity();
        ItemTransform transform = new ItemTransform(new Vector3f(10, 20, 30), new Vector3f(), new Vector3f(1, 1, 1));
        BakedQuad quad = new BakedQuad(new float[12], new float[8], Direction.UP);
        PoseStack.Pose pose = new PoseStack().last();
        // The com.sun.management view of the thread bean counts bytes allocated by the current
        // thread only.
        var threads = (com.sun.management.ThreadMXBean) ManagementFactory.getThreadMXBean();
        long start = threads.getCurrentThreadAllocatedBytes();
        for (int i = 0; i < 100; i++) {
            mc.levelRenderer.frame().particles.render(particles);
            transform.apply(false, pose);
            items.putBulkData(pose, quad, -1, 0, 0);
        }
        return threads.getCurrentThreadAllocatedBytes() - start;
    }

    private static BufferBuilder entity() {
        return buffer(PrimitiveTopology.QUADS, DefaultVertexFormat.ENTITY);
    }

    private static BufferBuilder buffer(PrimitiveTopology topology, VertexFormat format) {
        return new BufferBuilder(new ByteBufferBuilder(1 << 10), topology, format);
    }

    @Test
    void poseHashAndTheSeenTwiceLatch() {
        ModelPart head = new ModelPart(List.of(new ModelPart.Cube(0, 0, 0, 4, 4, 4)), Map.of());
        ModelPart root = new ModelPart(List.of(), Map.of("head", head));
        // A +0.0 and a -0.0 rotation compare equal as floats yet hash differently, so the hash
        // follows the float's bits. Setting 0 again restores the first hash.
        int hash = poseHash(root);
        head.xRot = -0.0F;
        assertNotEquals(hash, poseHash(root));
        head.xRot = 0;
        assertEquals(hash, poseHash(root));
        SpriteCoordinateExpander sink = new SpriteCoordinateExpander(entity(), new TextureAtlasSprite(0, 1, 0, 1));
        long captures = winCaptures;
        // With y at 0, 1, 0, 0, only the fourth render repeats the pose of the one before it. So
        // exactly one capture happens, and the check at the top of each pass shows none came
        // earlier.
        for (float y : new float[] {0, 1, 0, 0}) {
            assertEquals(captures, winCaptures); // only a pose seen twice in a row
            root.y = y;
            root.render(new PoseStack(), sink, 0, 0, -1);
        }
        assertEquals(captures + 1, winCaptures);
    }

    @Test
    void captureOverflowAndWhenDedupApplies() {
        Capture big = new Capture(null), quad = new Capture(null);
        // 16385 vertices, one past 16384, make the geometry uncacheable.
        for (int i = 0; i <= 16384; i++) big.addVertex(i, 0, 0);
        assertTrue(big.toGeom(1).uncacheable());
        for (int i = 0; i < 4; i++) quad.addVertex(i, 0, 0).setNormal(0, 1, 0);
        assertNotNull(quad.toGeom(1).data); // 4 corners and a normal save nothing
        PoseStack poses = new PoseStack();
        poses.translate(3, 1, 2);
        long[] crcs = new long[2];
        // k = 0 runs with corner dedup on, k = 1 with it off. A 16-block cube emits 6 faces of 4
        // corners, 24 vertices, but only 8 distinct positions of 3 floats. Both replays through
        // the same translated pose must give the same bytes.
        for (int k = 0; k < 2; k++) {
            beCornerDedup = k == 0;
            Capture cube = new Capture(null);
            new ModelPart.Cube(0, 0, 0, 16, 16, 16).compile(new PoseStack().last(), cube, 0, 0, -1);
            Geom geom = cube.toGeom(1);
            assertEquals(k == 0, geom.uniquePos != null && geom.uniquePos.length == 8 * 3);
            BufferBuilder out = entity();
            replay(geom, poses.last(), out, -1, 0, 0xF000F0);
            crcs[k] = crc(out.build().vertexData());
        }
        assertEquals(crcs[0], crcs[1]);
    }

    @Test
    void eachBatchFallBackIsCounted() {
        BufferBuilder midVertex = entity(), built = entity(), full = entity();
        midVertex.addVertex(0, 0, 0);
        built.build();
        ((BufferBuilderAccessor) (Object) full).onyx$setVertices(16777215);
        // Each case pairs a consumer the batch path can't use with the reason counter it must
        // bump: a Capture, a built buffer, the block format, a buffer mid-vertex, triangles, a
        // full buffer, and empty geometry on an ordinary entity buffer.
        Object[][] cases = {{new Capture(null), FB_CLASS}, {built, FB_NOT_BUILDING},
            {buffer(PrimitiveTopology.QUADS, DefaultVertexFormat.BLOCK), FB_FORMAT}, {midVertex, FB_ELEMENTS},
            {buffer(PrimitiveTopology.TRIANGLES, DefaultVertexFormat.ENTITY), FB_TOPOLOGY}, {full, FB_OVERFLOW},
            {entity(), FB_EMPTY}};
        for (Object[] c : cases) {
            int reason = (int) c[1];
            long before = FB_REASONS[reason];
            try {
                // Empty geometry only for the empty case; 32 floats otherwise.
                replay(new Geom(new float[reason == FB_EMPTY ? 0 : 32], 1), new PoseStack().last(),
                        (VertexConsumer) c[0], -1, 0, 0);
            } catch (IllegalStateException notBuildingOrMidVertex) {
                // The built and mid-vertex buffers throw when the fallback writes to them. The
                // counter is checked after the catch, so it is raised before the throw.
                assertTrue(reason == FB_NOT_BUILDING || reason == FB_ELEMENTS);
            }
            assertEquals(before + 1, FB_REASONS[reason]);
        }
    }

    @Test
    void lightEpochsInvalidateTheNeighbourSectionsAndTheCachesStayBounded() {
        Main.command(mc, "join epochs");
        BlockPos pos = new BlockPos(8, 8, 8);
        int[][] bumps = {{40, 8, 8}, {24, -8, 24}}; // two sections away: kept; a diagonal neighbour: re-read
        // k = 0 misses on the first read. k = 1 hits, because x 40 lies in section 2, two away
        // from section 0. k = 2 misses, because (24, -8, 24) lies in section (1, -1, 1), a
        // diagonal neighbour.
        for (int k = 0; k <= 2; k++) {
            long hits = CullingState.winLightHits;
            CullingState.cachedLightCoords(mc.level, pos);
            assertEquals(k == 1 ? 1 : 0, CullingState.winLightHits - hits);
            if (k < 2) CullingState.bumpLightEpochNear(bumps[k][0], bumps[k][1], bumps[k][2]);
        }
        // 16385 distinct positions against a cap of 16384 entries.
        for (int i = 0; i <= 1 << 14; i++) CullingState.cachedLightCoords(mc.level, new BlockPos(i, 100, 0));
        assertTrue(CullingState.LIGHT_COORDS_CACHE.size() <= 1 << 14);
        CullingState.reset();
        CullingState.cachedLightCoords(mc.level, pos);
        // 48 blocks is three sections, so the 3×3×3 neighbourhoods around the bumps never overlap.
        // 2428 × 27 = 65556, just over 65536.
        for (int k = 0; k < 2428; k++) CullingState.bumpLightEpochNear(k * 48, 0, 0); // past 65536 sections
        assertTrue(CullingState.SECTION_LIGHT_EPOCH.isEmpty() && CullingState.LIGHT_COORDS_CACHE.isEmpty());
    }
}
