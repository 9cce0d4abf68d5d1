package com.brivono.onix.client.terrain;

import com.brivono.onix.Onix;
import com.brivono.onix.client.CullingState;
import com.brivono.onix.client.OnixConfig;
import com.brivono.onix.client.OnixCoreApi;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BiConsumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.DynamicUniforms;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.PointerBuffer;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryUtil;

/**
 * Multi-draw terrain submission: coalesces the per-section draws of a
 * terrain layer bucket into indexed multi-draws, reading a per-section
 * record (origin + visibility) from an uploaded uniform table instead of
 * binding one ChunkSection uniform per draw.
 *
 * Falls back to vanilla drawMultipleIndexed whenever a bucket can't be
 * batched, and latches off entirely on the first unexpected error.
 * Also owns the optional compact (16-byte) terrain vertex format.
 */
public final class TerrainMultidraw {
    private enum State {UNPROBED, ACTIVE, OFF}

    private static volatile State state = State.UNPROBED;
    private static String offReason = null;

    // Set once the submit redirect has fired; the multidraw pipeline is only
    // selected after that.
    private static boolean submitRedirectAlive = false;

    // Whether the current layer was given a derived pipeline (set in
    // selectPipeline); submit only batches a layer when it was.
    private static boolean layerUsingDerived = false;

    // Per-frame map from the captured ChunkSection slice (identity hash,
    // linear probing) to its frame row index. Misses are safe: the bucket
    // takes the vanilla fallback. Generation stamps make the per-frame clear
    // O(1).
    private static Object[] slotKey = new Object[1 << 14];
    private static int[] slotIdx = new int[1 << 14];
    private static int[] slotGen = new int[1 << 14];
    private static int slotMask = (1 << 14) - 1;
    private static int slotGeneration = 1;
    private static int frameCount;

    // Per-frame section rows: origin and visibility.
    private static int[] frameX = new int[1 << 12];
    private static int[] frameY = new int[1 << 12];
    private static int[] frameZ = new int[1 << 12];
    private static float[] frameVis = new float[1 << 12];

    // Set by submit; the next capture starts a new frame.
    private static boolean submitSinceCapture;
    private static final Map<RenderPipeline, RenderPipeline> DERIVED = new HashMap<>(4);

    // Compact 16-byte vertex: u16 position, RGBA8 color, u16 UV, u8 lightmap UV.
    private static final VertexFormat COMPACT_FORMAT = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB16_UNORM)
            .addAttribute("Color", GpuFormat.RGBA8_UNORM)
            .addAttribute("UV0", GpuFormat.RG16_UNORM)
            .addAttribute("UV2", GpuFormat.RG8_UINT)
            .build();

    private static final int GLOBAL_UBO_SIZE = 80;   // mat4 + atlas + padding
    private static final int UBO_ALIGN = 256;        // upload alignment
    private static final int MAX_BATCH = 1024;       // max draws per batch

    // Per-layer globals (modelView + atlas size), uploaded once per layer and
    // bound as the OnixChunkGlobal uniform block.
    private static boolean globalValid;
    private static GpuBufferSlice globalSlice;
    private static Matrix4fc pendingModelView;
    private static int pendingAtlasW, pendingAtlasH;

    // Scratch reused every batch.
    private static ByteBuffer scratchBytes = MemoryUtil.memAlloc(MAX_BATCH * 80);
    private static PointerBuffer scratchOffsets = MemoryUtil.memAllocPointer(4096);
    private static IntBuffer scratchCounts = MemoryUtil.memAllocInt(4096);
    private static IntBuffer scratchBases = MemoryUtil.memAllocInt(4096);
    private static int[] scratchIdx = new int[1 << 12];
    private static RenderPass.Draw<?>[] scratchDraws = new RenderPass.Draw[1 << 12];

    // Submit mechanism: 1 = separate-arrays multidraw, 2 = indirect draws.
    // Switches to 2 once the device rejects mode 1.
    private static int submitMode = 1;
    private static final int INDIRECT_STRIDE = 20; // 5 x int32 per command

    // Submit-CPU accounting; splitDriverNanos is the part of the fast path
    // spent inside device calls.
    public static long fastCalls, fastDraws, fallbackCalls;
    public static long submitNanosFast, submitNanosVanilla, framesSeen;
    public static long splitDriverNanos;

    public static void resetSubmitStats() {
        // Leaves fastCalls, fastDraws and fallbackCalls untouched.
        submitNanosFast = submitNanosVanilla = framesSeen = splitDriverNanos = 0;
    }

    /** {fastAvgUs, vanillaAvgUs, frames}. */
    public static double[] submitStats() {
        double f = Math.max(1, framesSeen);
        // The floor of 1 avoids dividing by zero before any capture; framesSeen counts onFrameData
        // calls.
        return new double[]{submitNanosFast / 1000.0 / f,
                submitNanosVanilla / 1000.0 / f, framesSeen};
    }

    /**
     * Called with each captured batch of chunk-section uniforms; records the
     * per-section rows and the layer globals for this frame's tables.
     */
    public static void onFrameData(DynamicUniforms.ChunkSectionInfo[] infos,
                                   GpuBufferSlice[] sections) {
        try {
            if (submitSinceCapture) {
                // Once the counter would reach Integer.MAX_VALUE, every stamp is zeroed and
                // counting restarts at 1, so no stale slot can match a live generation. Generation
                // 0 is never live, which is also why freshly allocated stamp arrays read as empty.
                if (++slotGeneration == Integer.MAX_VALUE) {
                    Arrays.fill(slotGen, 0);
                    slotGeneration = 1;
                }
                submitSinceCapture = false;
                frameCount = 0;
                TerrainShape.frameBoundary();
                // Restarts the capture hash from the 64-bit FNV offset basis. Each row below folds
                // in x, y, z and the visibility bits with the FNV prime.
                captureSig = 1469598103934665603L;
                // Lets the first batch of the new frame compare this frame's hash with the last
                // one exactly once.
                epochResolved = false;
            }
            // Globals stay invalid until a capture with rows succeeds. Every early return below
            // leaves them invalid, so tryFast declines the following buckets.
            globalValid = false;
            globalSlice = null;
            framesSeen++;
            if (infos != null && infos.length > 0) {
                TerrainShape.winCaptures++;
                TerrainShape.winSections += infos.length;
            } else {
                TerrainShape.winCapturesEmpty++;
            }
            // A compact session keeps capturing even after the multidraw state latched off,
            // because compact buckets have no vanilla fallback and need these rows.
            if (!compactSession && (state == State.OFF || !OnixConfig.terrainMultidraw)) return;
            // Rows and slices are paired by index, so unequal lengths capture nothing.
            if (infos == null || sections == null || infos.length == 0
                    || infos.length != sections.length) return;
            if (frameCount + infos.length > frameX.length) {
                // Grows to the next power of two above the needed row count; e.g. 4096 rows plus
                // 10 more needs 4106 and gives 8192.
                int cap = Integer.highestOneBit(frameCount + infos.length) << 1;
                frameX = Arrays.copyOf(frameX, cap);
                frameY = Arrays.copyOf(frameY, cap);
                frameZ = Arrays.copyOf(frameZ, cap);
                frameVis = Arrays.copyOf(frameVis, cap);
            }
            for (int i = 0; i < infos.length; i++) {
                DynamicUniforms.ChunkSectionInfo in = infos[i];
                frameX[frameCount] = in.x();
                frameY[frameCount] = in.y();
                frameZ[frameCount] = in.z();
                frameVis[frameCount] = in.visibility();
                long sg = captureSig; // FNV-style hash over the frame's table inputs
                sg = (sg ^ in.x()) * 0x100000001b3L;
                sg = (sg ^ in.y()) * 0x100000001b3L;
                sg = (sg ^ in.z()) * 0x100000001b3L;
                sg = (sg ^ Float.floatToRawIntBits(in.visibility())) * 0x100000001b3L;
                captureSig = sg;
                slotPut(sections[i], frameCount++);
            }
            // The first section's modelView and atlas size stand for the whole capture.
            pendingModelView = infos[0].modelView();
            pendingAtlasW = infos[0].textureAtlasWidth();
            pendingAtlasH = infos[0].textureAtlasHeight();
            globalValid = true;
        } catch (Throwable t) {
            latchOff("frame data capture failed", t);
        }
    }

    private static void slotPut(GpuBufferSlice key, int idx) {
        // Keep the load factor at most 1/2.
        if ((frameCount + 1) * 2 > slotMask + 1) growSlots();
        int m = slotMask, gen = slotGeneration;
        // Multiplying by an odd constant spreads identity hashes before masking. Linear probing
        // stops at the first slot whose stamp is not the current generation, and such a slot
        // counts as empty.
        int h = (System.identityHashCode(key) * 0x9E3779B1) & m;
        while (slotGen[h] == gen && slotKey[h] != key) h = (h + 1) & m;
        // A slice seen twice in one frame keeps only its latest row index.
        slotKey[h] = key;
        slotIdx[h] = idx;
        slotGen[h] = gen;
    }

    private static int slotGet(GpuBufferSlice key) {
        int m = slotMask, gen = slotGeneration;
        // A miss returns -1, which tryFast treats as an untracked draw.
        int h = (System.identityHashCode(key) * 0x9E3779B1) & m;
        while (slotGen[h] == gen) {
            if (slotKey[h] == key) return slotIdx[h];
            h = (h + 1) & m;
        }
        return -1;
    }

    private static void growSlots() {
        // Doubles the table and rehashes only entries stamped with the current generation. Keys
        // are already distinct, so reinsertion only searches for a free slot, and the generation
        // is kept so lookups stay valid.
        Object[] ok = slotKey;
        int[] oi = slotIdx, og = slotGen;
        int oldCap = slotMask + 1, gen = slotGeneration;
        int cap = oldCap << 1, m = cap - 1;
        Object[] nk = new Object[cap];
        int[] ni = new int[cap], ng = new int[cap];
        for (int s = 0; s < oldCap; s++) {
            if (og[s] != gen) continue;
            int h = (System.identityHashCode(ok[s]) * 0x9E3779B1) & m;
            while (ng[h] == gen) h = (h + 1) & m;
            nk[h] = ok[s];
            ni[h] = oi[s];
            ng[h] = gen;
        }
        slotKey = nk;
        slotIdx = ni;
        slotGen = ng;
        slotMask = m;
    }

    /** Decides once per session whether compact vertices are used. */
    public static void onWorldJoin() {
        // Reset first so every early return and the catch leave the session on the vanilla format.
        compactSession = false;
        try {
            if (!OnixConfig.terrainCompactVertices || !OnixConfig.terrainMultidraw) return;
            if (FabricLoader.getInstance().isModLoaded("sodium") || FabricLoader.getInstance().isModLoaded("iris")) {
                Onix.LOGGER.info("Onix compact terrain: off (foreign terrain stack present)");
                return;
            }
            // Every terrain hook must be in place before compact meshes are produced.
            boolean hooked = OnixHooks.Submit.class.isAssignableFrom(ChunkSectionsToRender.class)
                    && OnixHooks.Stride.class.isAssignableFrom(LevelRenderer.class)
                    && OnixHooks.Arena.class.isAssignableFrom(SectionRenderDispatcher.class)
                    && OnixHooks.Upload.class.isAssignableFrom(SectionRenderDispatcher.RenderSection.class)
                    && OnixHooks.Capture.class.isAssignableFrom(DynamicUniforms.class);
            if (!hooked) {
                Onix.LOGGER.info("Onix compact terrain: off (a terrain mixin did not apply — mod conflict?)");
                return;
            }
            if (state == State.UNPROBED) probe();
            if (state != State.ACTIVE) return;
            // COMPACT entries outlive the session. If CUTOUT fails to derive after SOLID
            // succeeded, the session stays off and SOLID's entry is kept.
            for (ChunkSectionLayer layer : new ChunkSectionLayer[]{ChunkSectionLayer.SOLID, ChunkSectionLayer.CUTOUT}) {
                RenderPipeline vanilla = layer.pipeline();
                if (!COMPACT.containsKey(vanilla)) {
                    RenderPipeline compact = derive(vanilla, "core/terrain_compact", COMPACT_FORMAT);
                    if (compact == null) return;
                    COMPACT.put(vanilla, compact);
                }
            }
            compactSession = true;
            Onix.LOGGER.info("Onix compact terrain: ACTIVE for this session (16-byte vertices, was 28)");
        } catch (Throwable t) {
            compactSession = false;
            Onix.LOGGER.warn("Onix compact terrain: off after error during activation", t);
        }
    }

    public static void onWorldLeave() {
        compactSession = false;
        TerrainTable.reset();
        resetBucketCaches();
        // Advancing the epoch means no cached table from before matches, though resetBucketCaches
        // has already freed them all.
        submissionEpoch++;
    }

    public static boolean compactActive() {
        return compactSession;
    }

    /** The pipeline terrain of this layer is drawn with (compact variant when active). */
    public static RenderPipeline terrainPipeline(ChunkSectionLayer layer) {
        RenderPipeline vanilla = layer.pipeline();
        try {
            // Translucent is never compacted, matching transcodeForUpload.
            if (!compactSession || layer == ChunkSectionLayer.TRANSLUCENT) return vanilla;
            RenderPipeline compact = COMPACT.get(vanilla);
            return compact != null ? compact : vanilla;
        } catch (Throwable t) {
            return vanilla;
        }
    }

    private static GpuBufferSlice globalSlice() {
        // Uploaded lazily, at most once per capture, because onFrameData resets it to null. It
        // overwrites scratchBytes, so it is only called after the section table has been uploaded
        // from that buffer.
        if (globalSlice == null) {
            ByteBuffer bb = scratchBytes;
            bb.clear();
            // JOML writes the 64-byte matrix at absolute index 0 without moving the position,
            // hence the explicit move to 64.
            pendingModelView.get(0, bb);
            bb.position(64);
            // Atlas width and height plus two zero ints fill the block to 80 bytes
            // (GLOBAL_UBO_SIZE).
            bb.putInt(pendingAtlasW).putInt(pendingAtlasH).putInt(0).putInt(0);
            bb.flip();
            globalSlice = RenderSystem.getDevice().createCommandEncoder().transientMemory()
                    .uploadGpu(bb, UBO_ALIGN, 128);
            TerrainShape.winTableBytes += GLOBAL_UBO_SIZE;
        }
        return globalSlice;
    }

    /** Picks the pipeline for a terrain layer and records whether it is a derived one. */
    public static RenderPipeline selectPipeline(ChunkSectionLayer layer) {
        RenderPipeline vanilla = layer.pipeline();
        // Cleared before anything can throw, so a failure leaves submit declining the fast path.
        layerUsingDerived = false;
        TerrainShape.currentLayerOrd = layer.ordinal();
        TerrainShape.winSelects++;
        try {
            if (layer == ChunkSectionLayer.TRANSLUCENT) return vanilla;
            // Compact sessions take the derived pipeline regardless of submitRedirectAlive and the
            // shader-pack check, since compact meshes only match it.
            if (compactSession) {
                RenderPipeline compact = COMPACT.get(vanilla);
                if (compact != null) {
                    layerUsingDerived = true;
                    return compact;
                }
                return vanilla;
            }
            if (!OnixConfig.terrainMultidraw || !submitRedirectAlive) return vanilla;
            if (state == State.UNPROBED) probe();
            if (state != State.ACTIVE) return vanilla;
            if (OnixCoreApi.shaderPackInUse()) return vanilla;
            RenderPipeline derived = DERIVED.get(vanilla);
            if (derived == null) {
                derived = derive(vanilla, "core/terrain_multidraw", null);
                if (derived == null) return vanilla;
                DERIVED.put(vanilla, derived);
            }
            layerUsingDerived = true;
            return derived;
        } catch (Throwable t) {
            latchOff("pipeline selection failed", t);
            return vanilla;
        }
    }

    private static void probe() {
        try {
            if (FabricLoader.getInstance().isModLoaded("sodium")) {
                off("Sodium detected — it owns the terrain path");
                return;
            }
            if (FabricLoader.getInstance().isModLoaded("iris") && !OnixCoreApi.hasShaderPackQuery()) {
                off("Iris present without a shader-pack query (install Onix Shaders to enable)");
                return;
            }
            boolean vulkan;
            try {
                GLCapabilities caps = GL.getCapabilities();
                vulkan = false;
                if (!caps.GL_ARB_shader_draw_parameters) {
                    off("GPU driver lacks ARB_shader_draw_parameters");
                    return;
                }
            } catch (Throwable noGl) {
                // No GL capabilities available: treated as the Vulkan backend.
                vulkan = true;
            }
            state = State.ACTIVE;
            Onix.LOGGER.info("Onix terrain multidraw: probe passed on the {} backend — pipeline derivation is the final gate",
                    vulkan ? "VULKAN" : "OpenGL");
        } catch (Throwable t) {
            off("backend probe failed: " + t);
        }
    }

    /**
     * Replaces the per-layer drawMultipleIndexed; falls back to it when the
     * fast path declines a bucket (except for compact buckets, which have no
     * vanilla fallback).
     */
    public static void submit(RenderPass pass, Collection<? extends RenderPass.Draw<?>> draws,
                              GpuBuffer seqIndexBuffer, IndexType seqIndexType,
                              Collection<String> dynamicNames, Object userData) {
        // The next onFrameData after this starts a fresh set of rows and a fresh generation.
        submitRedirectAlive = true;
        submitSinceCapture = true;
        long t0 = System.nanoTime();
        boolean fast = false;
        try {
            fast = tryFast(pass, draws, seqIndexBuffer, seqIndexType, userData);
        } catch (Throwable t) {
            if (compactSession && layerUsingDerived) {
                // Compact meshes can't be drawn by the vanilla pipeline: report
                // the failure and skip the bucket.
                if (!criticalBucketLogged) {
                    criticalBucketLogged = true;
                    Onix.LOGGER.error("Onix compact terrain: a terrain bucket failed to submit — please report this", t);
                }
                submitNanosFast += System.nanoTime() - t0;
                return;
            }
            // After latching off, fast is still false, so the same bucket is drawn by vanilla
            // below.
            latchOff("fast path failed mid-frame", t);
        }
        if (!fast) {
            if (compactSession && layerUsingDerived) {
                if (!criticalBucketLogged) {
                    criticalBucketLogged = true;
                    Onix.LOGGER.error("Onix compact terrain: a terrain bucket failed validation — please report this");
                }
                submitNanosFast += System.nanoTime() - t0;
                return;
            }
            fallbackCalls++;
            TerrainShape.winFallbackBuckets++;
            TerrainShape.winFallbackDraws += draws.size();
            // The derived pipeline's blocks are not bound on this path: draw with the layer's vanilla pipeline.
            if (layerUsingDerived) pass.setPipeline(ChunkSectionLayer.values()[TerrainShape.currentLayerOrd].pipeline());
            pass.drawMultipleIndexed(draws, seqIndexBuffer, seqIndexType, dynamicNames, userData);
            submitNanosVanilla += System.nanoTime() - t0;
        } else {
            submitNanosFast += System.nanoTime() - t0;
        }
    }

    // Batches a bucket if every draw has a captured section row and all draws
    // share one vertex buffer; otherwise returns false for the vanilla path.
    private static boolean tryFast(RenderPass pass, Collection<? extends RenderPass.Draw<?>> draws,
                                   GpuBuffer seqIndexBuffer, IndexType seqIndexType,
                                   Object userData) {
        if (!layerUsingDerived) return false;
        if (state != State.ACTIVE || !globalValid || !(userData instanceof GpuBufferSlice[] slices)) {
            return false;
        }
        if (Minecraft.getInstance().wireframe) {
            // Wireframe rendering takes the vanilla path.
            return false;
        }
        int n = draws.size();
        // An empty bucket counts as handled, and nothing is drawn.
        if (n == 0) return true;
        ensureScratch(n);
        GpuBuffer commonVertexBuffer = null;
        int i = 0;
        // Every draw is checked before any call on the pass, so a false return leaves the pass
        // untouched for the vanilla drawMultipleIndexed.
        for (var draw : draws) {
            GpuBufferSlice slice = extractSlice(draw, slices);
            int idx = slice == null ? -1 : slotGet(slice);
            if (idx < 0) return false; // untracked draw — take the vanilla fallback
            GpuBuffer vb = draw.vertexBuffer();
            if (vb == null) return false;
            if (commonVertexBuffer == null) commonVertexBuffer = vb;
            else if (commonVertexBuffer != vb) return false; // mixed vertex buffers
            scratchIdx[i] = idx;
            scratchDraws[i] = draw;
            i++;
        }
        long tDrv = System.nanoTime();
        pass.setVertexBuffer(0, commonVertexBuffer.slice());
        splitDriverNanos += System.nanoTime() - tDrv;
        // Split into batches on index-buffer change (emitBatch binds one index
        // buffer per call), at most MAX_BATCH draws each.
        int start = 0;
        while (start < n) {
            GpuBuffer custom = scratchDraws[start].indexBuffer();
            // A null index buffer means the shared sequential buffer, and consecutive draws on the
            // same buffer share a batch. E.g. 2500 draws on one buffer split into 1024, 1024 and
            // 452.
            int end = start + 1;
            while (end < n && end - start < MAX_BATCH && scratchDraws[end].indexBuffer() == custom) end++;
            emitBatch(pass, start, end, custom, seqIndexBuffer, seqIndexType);
            start = end;
        }
        TerrainShape.winBuckets++;
        TerrainShape.winDraws += n;
        return true;
    }

    // ---- persistent per-bucket tables ----------------------------------
    //
    // Per bucket, caches the section table and the draw arrays and re-binds
    // them as long as submissionEpoch (the content marker) is unchanged.
    private static final class BucketCache {
        GpuBuffer table;        // persistent table buffer (grow-doubling)
        /**
         * The submissionEpoch the entry was built under; the entry is reused only while the two
         * are equal.
         */
        long epoch;
        int count;
        PointerBuffer offsets;
        IntBuffer counts;
        IntBuffer bases;
        GpuBuffer indirect;     // mode-2 indirect records
        IndexType type;
        GpuBuffer indexBuffer, vertexBuffer;
    }

    private static final Map<Long, BucketCache> BUCKETS = new HashMap<>(8);
    public static long cachedBinds, bucketRebuilds, tableBytesSkipped;
    /**
     * Content epoch of the cached bucket tables: bumped when the captured
     * frame data changes and on world leave.
     */
    public static volatile long submissionEpoch;

    // Hash of the current frame's section inputs; compared with the previous
    // frame's once per frame to decide whether submissionEpoch advances.
    private static long captureSig;
    private static long lastCaptureSig = Long.MIN_VALUE;
    private static boolean epochResolved;

    private static void emitBatch(RenderPass pass, int start, int end,
                                  GpuBuffer customIndexBuffer, GpuBuffer seqIndexBuffer,
                                  IndexType seqIndexType) {
        int count = end - start;
        // A custom index buffer takes the index type of the batch's first draw.
        IndexType type = customIndexBuffer == null ? seqIndexType : scratchDraws[start].indexType();
        GpuBuffer indexBuffer = customIndexBuffer == null ? seqIndexBuffer : customIndexBuffer;
        if (OnixConfig.terrainPersistentTable) {
            try {
                // Runs once per frame, on the first batch. The epoch moves only when this frame's
                // hash differs from the last one, so unchanged frames keep reusing cached tables.
                // lastCaptureSig starts at Long.MIN_VALUE, so the first frame bumps the epoch
                // unless its hash equals that value.
                if (!epochResolved) {
                    epochResolved = true;
                    if (captureSig != lastCaptureSig) {
                        lastCaptureSig = captureSig;
                        submissionEpoch++;
                    }
                }
                emitBatchCached(pass, start, end, count, type, indexBuffer);
                return;
            } catch (Throwable t) {
                // On failure this batch falls back to the per-frame upload.
                latchOff("S1 cached submission failed", t);
            }
        }
        ByteBuffer bb = scratchBytes;
        bb.clear();
        for (int k = start; k < end; k++) {
            int idx = scratchIdx[k];
            // Each table row is 16 bytes: x, y and z as ints and visibility as raw float bits. A
            // full batch of 1024 draws makes 16 KiB.
            bb.putInt(frameX[idx]).putInt(frameY[idx]).putInt(frameZ[idx])
                    .putInt(Float.floatToRawIntBits(frameVis[idx]));
        }
        bb.flip();
        long tUp = System.nanoTime();
        GpuBufferSlice table = RenderSystem.getDevice()
                .createCommandEncoder().transientMemory().uploadGpu(bb, UBO_ALIGN, 16 * 8);
        splitDriverNanos += System.nanoTime() - tUp;
        scratchOffsets.clear();
        scratchCounts.clear();
        scratchBases.clear();
        for (int k = start; k < end; k++) {
            var d = scratchDraws[k];
            // Offsets are in bytes; firstIndex 600 with 4-byte indices gives 2400.
            scratchOffsets.put((long) d.firstIndex() * type.bytes);
            scratchCounts.put(d.indexCount());
            scratchBases.put(d.baseVertex());
            TerrainShape.winIndices += d.indexCount();
            if (TerrainShape.deep) {
                int si = scratchIdx[k];
                TerrainShape.observe(frameX[si], frameY[si], frameZ[si], frameVis[si],
                        d.firstIndex(), d.indexCount(), d.baseVertex(), d.vertexBuffer());
            }
            if (OnixConfig.terrainPersistentTable) {
                int si = scratchIdx[k];
                TerrainTable.observe(TerrainShape.currentLayerOrd,
                        frameX[si], frameY[si], frameZ[si], frameVis[si],
                        d.firstIndex(), d.indexCount(), d.baseVertex(), d.vertexBuffer());
            }
        }
        scratchOffsets.flip();
        scratchCounts.flip();
        scratchBases.flip();
        long tGl = System.nanoTime();
        pass.setIndexBuffer(indexBuffer, type);
        // globalSlice() may refill scratchBytes, which is fine here because the table was already
        // uploaded from it above.
        pass.setUniform("OnixChunkGlobal", globalSlice());
        pass.setUniform("OnixSectionTable", table);
        issueDraws(pass, start, end, count, type);
        splitDriverNanos += System.nanoTime() - tGl;
        fastCalls++;
        fastDraws += count;
        TerrainShape.winBatches++;
        TerrainShape.winTableBytes += count * 16L;
    }

    /**
     * Issue one batch's draws. Mode 1 is the separate-arrays multidraw; if the
     * device rejects it with UnsupportedOperationException, switch to mode 2
     * (indirect draws) and issue the batch that way.
     */
    private static void issueDraws(RenderPass pass,
                                   int start, int end, int count,
                                   IndexType type) {
        if (submitMode == 1) {
            try {
                pass.multiDrawIndexed(scratchOffsets, scratchCounts, scratchBases, count);
                return;
            } catch (UnsupportedOperationException e) {
                // The switch is permanent, and the same batch is then issued through indirect
                // commands below.
                submitMode = 2;
                Onix.LOGGER.info("Onix terrain: device lacks separate-arrays multidraw ({}) — switching to INDIRECT submission (Vulkan-native)", e.getMessage());
            }
        }
        pass.drawIndexedIndirect(buildIndirect(start, end, count), count);
    }

    // Uploads one indirect command per draw (INDIRECT_STRIDE bytes each).
    private static GpuBufferSlice buildIndirect(int start, int end, int count) {
        ByteBuffer bb = scratchBytes;
        bb.clear();
        for (int k = start; k < end; k++) {
            var d = scratchDraws[k];
            // Indexed indirect command layout: indexCount, instanceCount 1, firstIndex,
            // baseVertex, firstInstance 0. That is five ints per draw (INDIRECT_STRIDE).
            bb.putInt(d.indexCount()).putInt(1).putInt(d.firstIndex())
                    .putInt(d.baseVertex()).putInt(0);
        }
        bb.flip();
        return RenderSystem.getDevice()
                .createCommandEncoder().transientMemory().uploadGpu(bb, 4, 512);
    }

    // ---- persistent table internals -------------------------------------

    private static void emitBatchCached(RenderPass pass,
                                        int start, int end, int count,
                                        IndexType type,
                                        GpuBuffer indexBuffer) {
        // Bucket identity = (layer, vertex buffer, index buffer, batch start); a bucket split into
        // several batches keeps one entry per batch.
        long bucketKey = ((long) TerrainShape.currentLayerOrd << 60)
                ^ ((long) System.identityHashCode(scratchDraws[start].vertexBuffer()) << 28)
                ^ System.identityHashCode(indexBuffer) ^ ((long) start << 32);
        // The shifted identity hashes overlap inside the key, so two buckets can land on the same
        // entry. The checks below compare count, index type and both buffers before reusing it,
        // and a mismatch rebuilds the entry in place.
        BucketCache bc = BUCKETS.get(bucketKey);
        if (bc != null
                && bc.epoch == submissionEpoch
                && bc.count == count && bc.type == type
                && bc.indexBuffer == indexBuffer
                && bc.vertexBuffer == scratchDraws[start].vertexBuffer()
                && bc.table != null) {
            long tGl = System.nanoTime();
            pass.setIndexBuffer(indexBuffer, type);
            pass.setUniform("OnixChunkGlobal", globalSlice());
            pass.setUniform("OnixSectionTable", bc.table.slice());
            issueCached(pass, bc, start, end, count);
            splitDriverNanos += System.nanoTime() - tGl;
            fastCalls++;
            fastDraws += count;
            cachedBinds++;
            tableBytesSkipped += count * 16L;
            TerrainShape.winBatches++;
            observeBatch(start, end);
            return;
        }
        // Content changed (or first sight): rewrite the table, cache the
        // arrays, submit.
        bucketRebuilds++;
        if (bc == null) {
            bc = new BucketCache();
            BUCKETS.put(bucketKey, bc);
        }
        ByteBuffer bb = scratchBytes;
        bb.clear();
        for (int k = start; k < end; k++) {
            int idx = scratchIdx[k];
            bb.putInt(frameX[idx]).putInt(frameY[idx]).putInt(frameZ[idx])
                    .putInt(Float.floatToRawIntBits(frameVis[idx]));
        }
        bb.flip();
        long tUp = System.nanoTime();
        int bytes = count * 16;
        // The table buffer is replaced only when too small. It is sized to the next power of two
        // at or above the byte count, with a 4096 floor; e.g. 300 draws need 4800 bytes and get
        // 8192.
        if (bc.table == null || bc.table.size() < bytes) {
            if (bc.table != null) bc.table.close();
            bc.table = RenderSystem.getDevice().createBuffer(
                    () -> "Onix S1 section table", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST,
                    Math.max(4096, Integer.highestOneBit(bytes - 1) << 1));
        }
        RenderSystem.getDevice().createCommandEncoder()
                .writeToBuffer(bc.table.slice(0, bytes), bb);
        splitDriverNanos += System.nanoTime() - tUp;
        if (bc.offsets == null || bc.offsets.capacity() < count) {
            if (bc.offsets != null) {
                MemoryUtil.memFree(bc.offsets);
                MemoryUtil.memFree(bc.counts);
                MemoryUtil.memFree(bc.bases);
            }
            // Uses the same rounding for the draw arrays with a floor of 64 entries; count 1 gives
            // highestOneBit(0) = 0, so the floor applies.
            int cap = Math.max(64, Integer.highestOneBit(count - 1) << 1);
            bc.offsets = MemoryUtil.memAllocPointer(cap);
            bc.counts = MemoryUtil.memAllocInt(cap);
            bc.bases = MemoryUtil.memAllocInt(cap);
        }
        bc.offsets.clear();
        bc.counts.clear();
        bc.bases.clear();
        for (int k = start; k < end; k++) {
            var d = scratchDraws[k];
            bc.offsets.put((long) d.firstIndex() * type.bytes);
            bc.counts.put(d.indexCount());
            bc.bases.put(d.baseVertex());
        }
        bc.offsets.flip();
        bc.counts.flip();
        bc.bases.flip();
        bc.epoch = submissionEpoch;
        bc.count = count;
        bc.type = type;
        bc.indexBuffer = indexBuffer;
        bc.vertexBuffer = scratchDraws[start].vertexBuffer();
        // In mode 2 the indirect records are refreshed with the rest of the rebuild. In mode 1
        // they are written only if the mode later switches.
        if (submitMode == 2) writeIndirect(bc, start, end, count);
        long tGl = System.nanoTime();
        pass.setIndexBuffer(indexBuffer, type);
        pass.setUniform("OnixChunkGlobal", globalSlice());
        pass.setUniform("OnixSectionTable", bc.table.slice(0, bytes));
        issueCached(pass, bc, start, end, count);
        splitDriverNanos += System.nanoTime() - tGl;
        fastCalls++;
        fastDraws += count;
        TerrainShape.winBatches++;
        TerrainShape.winTableBytes += bytes;
        observeBatch(start, end);
    }

    /** Issue a cached batch in the current submit mode. */
    private static void issueCached(RenderPass pass,
                                    BucketCache bc, int start, int end, int count) {
        if (submitMode == 1) {
            try {
                // The cached arrays are reused across frames; rewind puts the position back to 0
                // and keeps the limit set at rebuild.
                bc.offsets.rewind();
                bc.counts.rewind();
                bc.bases.rewind();
                pass.multiDrawIndexed(bc.offsets, bc.counts, bc.bases, count);
                return;
            } catch (UnsupportedOperationException e) {
                submitMode = 2;
                Onix.LOGGER.info("Onix terrain: device lacks separate-arrays multidraw ({}) — switching to INDIRECT submission (Vulkan-native)", e.getMessage());
            }
        }
        // After a switch to mode 2 during a cached reuse no records exist yet, so they are written
        // from the current batch.
        if (bc.indirect == null) writeIndirect(bc, start, end, count);
        pass.drawIndexedIndirect(bc.indirect.slice(0, count * INDIRECT_STRIDE), count);
    }

    /** Write the bucket's indirect records into its persistent buffer (grown as needed). */
    private static void writeIndirect(BucketCache bc, int start, int end, int count) {
        int bytes = count * INDIRECT_STRIDE;
        if (bc.indirect == null || bc.indirect.size() < bytes) {
            if (bc.indirect != null) bc.indirect.close();
            bc.indirect = RenderSystem.getDevice().createBuffer(
                    () -> "Onix S1 indirect commands", GpuBuffer.USAGE_INDIRECT | GpuBuffer.USAGE_COPY_DST,
                    Math.max(4096, Integer.highestOneBit(bytes - 1) << 1));
        }
        ByteBuffer bb = scratchBytes;
        bb.clear();
        for (int k = start; k < end; k++) {
            var d = scratchDraws[k];
            bb.putInt(d.indexCount()).putInt(1).putInt(d.firstIndex())
                    .putInt(d.baseVertex()).putInt(0);
        }
        bb.flip();
        RenderSystem.getDevice().createCommandEncoder()
                .writeToBuffer(bc.indirect.slice(0, bytes), bb);
    }

    /** Feed a batch to the shape/table observers. */
    private static void observeBatch(int start, int end) {
        for (int k = start; k < end; k++) {
            var d = scratchDraws[k];
            TerrainShape.winIndices += d.indexCount();
            int si = scratchIdx[k];
            if (TerrainShape.deep) {
                TerrainShape.observe(frameX[si], frameY[si], frameZ[si], frameVis[si],
                        d.firstIndex(), d.indexCount(), d.baseVertex(), d.vertexBuffer());
            }
            TerrainTable.observe(TerrainShape.currentLayerOrd,
                    frameX[si], frameY[si], frameZ[si], frameVis[si],
                    d.firstIndex(), d.indexCount(), d.baseVertex(), d.vertexBuffer());
        }
    }

    /** Frees every cached bucket. */
    public static void resetBucketCaches() {
        for (BucketCache bc : BUCKETS.values()) {
            // Errors are swallowed per bucket so one failing close does not stop the rest from
            // being freed; the map is cleared regardless.
            try {
                if (bc.table != null) bc.table.close();
                if (bc.indirect != null) bc.indirect.close();
                if (bc.offsets != null) {
                    MemoryUtil.memFree(bc.offsets);
                    MemoryUtil.memFree(bc.counts);
                    MemoryUtil.memFree(bc.bases);
                }
            } catch (Throwable ignored) {}
        }
        BUCKETS.clear();
    }

    // ---- compact vertices -----------------------------------------------

    private static boolean criticalBucketLogged;
    private static boolean strideMismatchLogged;

    private static final int VANILLA_STRIDE = 28; // pos3 color4 uv2 light2
    private static final int COMPACT_STRIDE = 16;
    private static final float POS_SCALE = 2048f;

    /**
     * Transcode a freshly built vanilla terrain buffer to the compact layout.
     * Returns the input unchanged unless compact vertices are active for the
     * session, the layer isn't translucent, and the size is a whole number of
     * vanilla vertices.
     */
    public static ByteBuffer transcodeForUpload(ChunkSectionLayer layer, ByteBuffer src) {
        if (!compactSession || layer == ChunkSectionLayer.TRANSLUCENT || src == null) return src;
        try {
            // A native-order duplicate leaves the caller's position, limit and order untouched,
            // and the reads below are absolute from its position.
            ByteBuffer in = src.duplicate().order(ByteOrder.nativeOrder());
            int bytes = in.remaining();
            int n = bytes / VANILLA_STRIDE;
            // Input must be whole 28-byte vertices. E.g. 1000 vertices are 28000 bytes in and
            // 16000 out, saving 12000.
            if (n * VANILLA_STRIDE != bytes) {
                if (!strideMismatchLogged) {
                    strideMismatchLogged = true;
                    Onix.LOGGER.error("Onix compact terrain: unexpected mesh stride ({} bytes) — please report this", bytes);
                }
                return src;
            }
            ByteBuffer out = ByteBuffer.allocateDirect(n * COMPACT_STRIDE).order(ByteOrder.nativeOrder());
            int base = in.position();
            for (int i = 0; i < n; i++) {
                int o = base + i * VANILLA_STRIDE;
                // Vanilla layout read here: position floats at 0, 4 and 8, four color bytes at 12,
                // UV floats at 16 and 20, lightmap shorts at 24 and 26.
                out.putShort(quantPos(in.getFloat(o)));
                out.putShort(quantPos(in.getFloat(o + 4)));
                out.putShort(quantPos(in.getFloat(o + 8)));
                out.putInt(in.getInt(o + 12)); // RGBA8 bytes pass through
                out.putShort(quantUv(in.getFloat(o + 16)));
                out.putShort(quantUv(in.getFloat(o + 20)));
                out.put(clampU8(in.getShort(o + 24)));
                out.put(clampU8(in.getShort(o + 26)));
            }
            out.flip();
            compactMeshes.increment();
            compactBytesSaved.add(n * (long) (VANILLA_STRIDE - COMPACT_STRIDE));
            return out;
        } catch (Throwable t) {
            if (!strideMismatchLogged) {
                strideMismatchLogged = true;
                Onix.LOGGER.error("Onix compact terrain: transcode failed — please report this", t);
            }
            return src;
        }
    }

    // Decided once per session in onWorldJoin.
    private static volatile boolean compactSession;
    private static final Map<RenderPipeline, RenderPipeline> COMPACT = new HashMap<>(4);
    public static final LongAdder compactMeshes = new LongAdder();
    public static final LongAdder compactBytesSaved = new LongAdder();

    private static short quantPos(float p) {
        // Offset by +8 and scale to u16; the clamp absorbs out-of-range values.
        int v = Math.round((p + 8f) * POS_SCALE);
        // Values above 32767 wrap to negative shorts, but the bits are still the unsigned 16-bit
        // value the UNORM attribute reads.
        return (short) Math.max(0, Math.min(65535, v));
    }

    private static short quantUv(float t) {
        // Maps 0..1 onto 0..65535 to match RG16_UNORM.
        int v = Math.round(t * 65535f);
        return (short) Math.max(0, Math.min(65535, v));
    }

    private static byte clampU8(short s) {
        // 255 casts to byte -1, which is still 0xFF for the RG8_UINT lightmap attribute.
        return (byte) Math.max(0, Math.min(255, s));
    }

    /** Absolute error of a position after compact quantization and back. */
    public static double transcodeRoundtripError(float p) {
        // The mask undoes the short's sign extension so q is read as unsigned.
        int q = quantPos(p) & 0xFFFF;
        double back = q / (double) POS_SCALE - 8.0;
        return Math.abs(back - p);
    }

    private static RenderPipeline derive(RenderPipeline base, String vertexShaderPath,
                                         VertexFormat overrideFormat) {
        try {
            String suffix = overrideFormat == null ? "_multidraw" : "_compact";
            RenderPipeline.Builder b = RenderPipeline.builder();
            b.withLocation(Identifier.fromNamespaceAndPath("onix",
                    base.getLocation().getPath() + suffix));
            b.withVertexShader(Identifier.fromNamespaceAndPath("onix", vertexShaderPath));
            b.withFragmentShader(Identifier.fromNamespaceAndPath("onix", "core/terrain_multidraw"));
            boolean swapped = false;
            for (BindGroupLayout layout : base.getBindGroupLayouts()) {
                // The derived pipeline declares the two Onix blocks where the base used
                // CHUNK_SECTION. A base without that slot turns the feature off.
                if (layout == BindGroupLayouts.CHUNK_SECTION) {
                    b.withBindGroupLayout(ONIX_SECTION_LAYOUT);
                    swapped = true;
                } else {
                    b.withBindGroupLayout(layout);
                }
            }
            if (!swapped) {
                off("terrain pipeline without CHUNK_SECTION layout: " + base.getLocation());
                return null;
            }
            // Binding 0 takes the override format when one is given.
            for (int i = 0; i < base.getVertexFormatBindings().length; i++) {
                VertexFormat fmt = i == 0 && overrideFormat != null
                        ? overrideFormat : base.getVertexFormatBindings()[i];
                b.withVertexBinding(i, fmt);
            }
            b.withPrimitiveTopology(base.getPrimitiveTopology());
            DepthStencilState depth = base.getDepthStencilState();
            if (depth != null) b.withDepthStencilState(depth);
            // Color targets are sparse: replay only the slots the base declared.
            ColorTargetState[] ctarg = base.getColorTargetStates();
            for (int i = 0; i < ctarg.length; i++) {
                if (ctarg[i] != null) b.withColorTargetState(i, ctarg[i]);
            }
            // not inherited by the builder: replay explicitly.
            b.withPolygonMode(base.getPolygonMode());
            b.withCull(base.isCull());
            for (Map.Entry<String, String> define : base.getShaderDefines().values().entrySet()) {
                String v = define.getValue();
                try {
                    // Define values are tried as int, then as float. A value that parses as
                    // neither throws out of this loop, and the outer catch latches the feature
                    // off.
                    b.withShaderDefine(define.getKey(), Integer.parseInt(v));
                } catch (NumberFormatException e) {
                    b.withShaderDefine(define.getKey(), Float.parseFloat(v));
                }
            }
            // Inherit the base pipeline's flags too.
            for (String flag : base.getShaderDefines().flags()) b.withShaderDefine(flag);

            RenderPipeline derived = b.build();
            // Compile validity gate: an invalid compile turns the feature off
            // instead of being used.
            CompiledRenderPipeline compiled = RenderSystem.getDevice().precompilePipeline(derived);
            if (compiled == null || !compiled.isValid()) {
                off("derived pipeline failed to compile: " + derived.getLocation());
                return null;
            }
            Onix.LOGGER.info("Onix terrain multidraw: derived {} from {}",
                    derived.getLocation(), base.getLocation());
            return derived;
        } catch (Throwable t) {
            latchOff("pipeline derivation failed for " + base.getLocation(), t);
            return null;
        }
    }

    // Replaces CHUNK_SECTION: the global block and the section-table block.
    private static final BindGroupLayout ONIX_SECTION_LAYOUT = BindGroupLayout.builder()
            .withUniform("OnixChunkGlobal", UniformType.UNIFORM_BUFFER)
            .withUniform("OnixSectionTable", UniformType.UNIFORM_BUFFER)
            .build();

    private static final class SliceCapture implements RenderPass.UniformUploader {
        GpuBufferSlice captured;

        @Override
        public void upload(String name, GpuBufferSlice buffer) {
            // Only the "ChunkSection" uniform is taken; any other name leaves
            // nothing captured and the bucket takes the vanilla fallback.
            if ("ChunkSection".equals(name)) captured = buffer;
        }
    }

    private static final SliceCapture SLICE_CAPTURE = new SliceCapture();

    private static GpuBufferSlice extractSlice(RenderPass.Draw<?> draw,
                                               GpuBufferSlice[] userData) {
        @SuppressWarnings("unchecked")
        BiConsumer<GpuBufferSlice[], RenderPass.UniformUploader> consumer
                = (BiConsumer<GpuBufferSlice[], RenderPass.UniformUploader>)
                draw.uniformUploaderConsumer();
        if (consumer == null) return null;
        // The shared capture is cleared before each draw so a draw that uploads no ChunkSection
        // does not inherit the previous draw's slice.
        SLICE_CAPTURE.captured = null;
        consumer.accept(userData, SLICE_CAPTURE);
        return SLICE_CAPTURE.captured;
    }

    private static void ensureScratch(int n) {
        if (scratchIdx.length >= n) return;
        // Next power of two at or above n, e.g. 5000 gives 8192. scratchBytes grows to
        // INDIRECT_STRIDE bytes per entry, enough for one indirect command per draw.
        int cap = Integer.highestOneBit(n - 1) << 1;
        scratchIdx = new int[cap];
        scratchDraws = new RenderPass.Draw[cap];
        scratchBytes = MemoryUtil.memRealloc(scratchBytes, cap * INDIRECT_STRIDE);
        scratchOffsets = MemoryUtil.memRealloc(scratchOffsets, cap);
        scratchCounts = MemoryUtil.memRealloc(scratchCounts, cap);
        scratchBases = MemoryUtil.memRealloc(scratchBases, cap);
    }

    private static void off(String reason) {
        state = State.OFF;
        offReason = reason;
        Onix.LOGGER.info("Onix terrain multidraw: inactive — {} (terrain renders fully vanilla)", reason);
    }

    /**
     * Both off paths leave state OFF, and nothing in this class sets it back to ACTIVE; this one
     * also logs the throwable.
     */
    private static void latchOff(String reason, Throwable t) {
        state = State.OFF;
        offReason = reason;
        Onix.LOGGER.warn("Onix terrain multidraw: disabled after error — {} (terrain renders fully vanilla)", reason, t);
    }

    public static boolean active() {
        return state == State.ACTIVE;
    }

    public static String statusLine() {
        String compact = compactSession
                ? String.format(" | compact vertices ACTIVE: %d meshes, %.1f MB saved",
                compactMeshes.sum(), compactBytesSaved.sum() / 1.048576e6)
                : " | compact vertices off (active on world join when eligible)";
        if (state == State.ACTIVE) {
            // Fast-path time split into Java-side construction and device calls.
            long construct = Math.max(0, submitNanosFast - splitDriverNanos);
            String split = submitNanosFast > 0
                    ? String.format(" | GL-split: construction %.0f%% / driver %.0f%% of %.1fus avg submit",
                            100.0 * construct / submitNanosFast,
                            100.0 * splitDriverNanos / submitNanosFast,
                            submitNanosFast / 1e3 / Math.max(1, framesSeen))
                    : "";
            return "terrain multidraw ACTIVE — " + fastDraws + " draws in " + fastCalls
                    + " GL calls (" + fallbackCalls + " vanilla buckets)" + split + compact;
        }
        return "terrain multidraw off" + (offReason == null ? " (not yet probed)" : ": " + offReason) + compact;
    }

    // ---- frame and Vulkan probes ----------------------------------------
    //
    // Written by the probe mixins; the *ThisFrame counters add up within a
    // frame and restart at each frame boundary (frameBoundary).
    public static long clientTickNanosThisFrame, lightNanosThisFrame, pollNanosThisFrame;
    public static long compileSectionsNanosThisFrame, vkBlockAllocNanosThisFrame;
    public static long vkBlockAllocBytesThisFrame, vkBlockAllocMaxBytesThisFrame;
    public static long vkSubmitNanosThisFrame, vkThrottleNanosThisFrame;
    public static long vkAcquireNanosThisFrame, vkPresentNanosThisFrame;
    public static int chunkAppliesThisFrame, vkBlockAllocsThisFrame;
    public static long pollStartNanos, compileSectionsStartNanos;
    public static long loopEndNanos, frameRenderEndNanos, worldRenderEndNanos;
    public static long presentStartNanos, presentReturnNanos;

    // ---- redraw the last chunk preparation while nothing changed ----
    private static ChunkSectionsToRender lastPrepared;
    private static final Matrix4f lastPreparedModelView = new Matrix4f();
    private static final Matrix4f preparingModelView = new Matrix4f();
    private static long lastPreparedEpoch;
    private static boolean sectionsChanged = true;
    private static int compilesThisFrame;

    /** Closes the frame that ends here and starts the next one's counters. */
    public static void frameBoundary() {
        if (chunkAppliesThisFrame > 0) sectionsChanged = true;
        clientTickNanosThisFrame = lightNanosThisFrame = pollNanosThisFrame = 0;
        compileSectionsNanosThisFrame = vkBlockAllocNanosThisFrame = 0;
        vkBlockAllocBytesThisFrame = vkBlockAllocMaxBytesThisFrame = 0;
        vkSubmitNanosThisFrame = vkThrottleNanosThisFrame = 0;
        vkAcquireNanosThisFrame = vkPresentNanosThisFrame = 0;
        chunkAppliesThisFrame = vkBlockAllocsThisFrame = compilesThisFrame = 0;
    }

    /** The visible section set was rebuilt. */
    public static void visibleSetRebuilt() {
        sectionsChanged = true;
    }

    /** The last real preparation, when nothing changed since it was made; else null. */
    public static ChunkSectionsToRender reusablePreparation(Matrix4fc modelView) {
        preparingModelView.set(modelView);
        if (lastPrepared == null || sectionsChanged || lastPreparedEpoch != submissionEpoch
                || !lastPreparedModelView.equals(modelView, 0f)) return null;
        return lastPrepared;
    }

    /** Keeps a real preparation with the model-view and epoch it was made under. */
    public static void keepPreparation(ChunkSectionsToRender prepared) {
        lastPrepared = prepared;
        lastPreparedModelView.set(preparingModelView);
        lastPreparedEpoch = submissionEpoch;
        sectionsChanged = false;
    }

    /** Upload pacing: whether this section's compile may start this frame. */
    public static boolean paceCompile(SectionRenderDispatcher.RenderSection section) {
        if (!CullingState.pacingActive || section.isDirtyFromPlayer()) return true;
        if (compilesThisFrame >= OnixConfig.uploadPacingBudget) {
            // Held back: re-arm the scan so it is picked up on a later frame.
            CullingState.sectionScanNeeded = true;
            return false;
        }
        compilesThisFrame++;
        return true;
    }

    private TerrainMultidraw() {
    }
}
