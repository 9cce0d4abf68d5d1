/*
 * Caches vertex geometry emitted by block-entity models and replays it under a new pose. A Capture
 * sink records each vertex as eight floats, toGeom turns the record into a Geom, and tryDedupe may
 * convert it to a form with unique positions and normals. poseHash produces the hash stored with
 * each Geom. replay transforms positions and normals through the live pose, then either writes
 * 36-byte ENTITY vertices straight into a BufferBuilder's reserved memory or falls back to
 * addVertex. The counters, scratch vectors and scratch arrays are static and shared by every call.
 */
package com.brivono.onix.client;

import com.brivono.onix.Onix;
import com.brivono.onix.client.mixin.BufferBuilderAccessor;
import com.brivono.onix.client.mixin.ModelPartAccessor;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import java.util.Arrays;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryUtil;

/**
 * Block-entity model-geometry cache. Geometry emitted by a model is captured once
 * (8 floats per vertex: x,y,z,u,v,nx,ny,nz), then replayed per frame by transforming
 * positions and normals through the live pose and emitting with the current color,
 * overlay and light. Replays into a building ENTITY-format BufferBuilder are written
 * directly into its buffer; everything else goes through addVertex().
 */
public final class BeModelGeometry {
    /** Captured geometry, either flat (8 floats per vertex) or deduplicated: unique
     *  positions and normals plus per-vertex indices and uvs. */
    public static final class Geom {
        /**
         * In flat form, vertex i occupies data[i*8 .. i*8+7] as x,y,z,u,v,nx,ny,nz; this is null
         * in the deduplicated form and in an uncacheable Geom.
         */
        public final float[] data;      // flat form: 8 floats per vertex
        public final int hash;          // pose hash as captured
        // deduped form:
        public final float[] uniquePos; // xyz * uniquePositions
        public final float[] uniqueNrm; // xyz * uniqueNormals
        /**
         * Indices count whole entries and are multiplied by 3 at replay; short caps them at 32767,
         * which tryDedupe checks.
         */
        public final short[] posIdx, nrmIdx;
        /**
         * Holds two floats per vertex, so its length is vertexCount()*2.
         */
        public final float[] uvs;       // per vertex (u,v)
        /**
         * Passing null data builds the uncacheable Geom that toGeom returns for overflowed or
         * empty captures.
         */
        Geom(float[] data, int hash) { this.data = data; this.hash = hash; this.uniquePos = null;
            this.uniqueNrm = null; this.posIdx = null; this.nrmIdx = null; this.uvs = null; }
        Geom(int hash, float[] uniquePos, float[] uniqueNrm, short[] posIdx, short[] nrmIdx, float[] uvs) {
            this.data = null; this.hash = hash; this.uniquePos = uniquePos; this.uniqueNrm = uniqueNrm;
            this.posIdx = posIdx; this.nrmIdx = nrmIdx; this.uvs = uvs; }
        /**
         * replay reads data or uniquePos unconditionally, so it must only receive a Geom for which
         * this returns false.
         */
        public boolean uncacheable() { return data == null && uniquePos == null; }
        /**
         * Example: a flat Geom with 96 floats reports 12 vertices; an uncacheable one reports 0.
         */
        public int vertexCount() { return uniquePos != null ? posIdx.length : (data != null ? data.length / 8 : 0); }
    }

    public static int depth;
    /**
     * winReplays grows once per finished replay on either path; winCaptures grows once per toGeom
     * call that kept geometry.
     */
    public static long winReplays, winCaptures, winVanilla;
    private static boolean errorLogged;           // cache-path errors are logged once
    /**
     * Only the first throwable is logged; later ones are dropped without output. batchAbiOk also
     * reports here.
     */
    public static void reportCacheError(Throwable t) {
        if (!errorLogged) {
            errorLogged = true;
            Onix.LOGGER.warn("Onix: block-entity geometry cache hit an error — affected models render vanilla (reported once)", t);
        }
    }

    /**
     * Reused by every replay to avoid per-vertex allocation; both are overwritten for each vertex,
     * so nothing carries over between calls.
     */
    private static final Vector3f SCRATCH_POS = new Vector3f();
    private static final Vector3f SCRATCH_NRM = new Vector3f();

    /** Order-and-value sensitive hash of the part hierarchy's pose fields. */
    public static int poseHash(ModelPart part) {
        // Raw float bits are folded in with h*31, so 0.0 and -0.0 hash differently.
        int h = 1;
        h = h * 31 + Float.floatToRawIntBits(part.x);
        h = h * 31 + Float.floatToRawIntBits(part.y);
        h = h * 31 + Float.floatToRawIntBits(part.z);
        h = h * 31 + Float.floatToRawIntBits(part.xRot);
        h = h * 31 + Float.floatToRawIntBits(part.yRot);
        h = h * 31 + Float.floatToRawIntBits(part.zRot);
        h = h * 31 + Float.floatToRawIntBits(part.xScale);
        h = h * 31 + Float.floatToRawIntBits(part.yScale);
        h = h * 31 + Float.floatToRawIntBits(part.zScale);
        // The flags add 0 to 3: visible alone adds 1, skipDraw alone adds 2, and both add 3.
        h = h * 31 + (part.visible ? 1 : 0) + (part.skipDraw ? 2 : 0);
        ModelPartAccessor acc = (ModelPartAccessor) (Object) part;
        // Children are folded recursively in the map's iteration order, so the result changes when
        // any descendant's pose changes.
        for (ModelPart child : acc.onyx$children().values()) h = h * 31 + poseHash(child);
        return h;
    }


    /** Batch replays by vertex-count bucket (log2). */
    public static final int[] BATCH_SIZE_HISTO = new int[17];
    /** Counters for the reason a replay was kept off the batch emitter (buckets below). */
    public static final int FB_CLASS = 0, FB_CONFIG_OR_ABI = 1, FB_NOT_BUILDING = 2, FB_FORMAT = 3,
            FB_TOPOLOGY = 4, FB_ELEMENTS = 5, FB_OVERFLOW = 6, FB_EMPTY = 7;
    /**
     * Indexed by the FB_* constants; nothing is counted while beBatchEmit is off.
     */
    public static final long[] FB_REASONS = new long[8];

    /** Byte layout of one ENTITY vertex written by the batch emitter. */
    private static final int ENTITY_STRIDE = 36; // pos(12)+color(4)+uv0(8)+uv1(4)+uv2(4)+normal(4)

    /** ENTITY-format check, done once: if the vertex size is not the expected 36 bytes,
     *  the batch emitter stands down rather than corrupt vertices. */
    private static int batchState; // 0 = unverified, 1 = verified-ok, -1 = disabled
    /**
     * A replay that would push the builder's vertex counter past this value is sent through
     * addVertex and counted as FB_OVERFLOW.
     */
    private static final int MAX_VERTEX_COUNT = 16777215;
    private static boolean batchAbiOk() {
        // The check runs once and the result is cached; an exception during it disables batching
        // for the rest of the session.
        if (batchState == 0) {
            try {
                VertexFormat f = DefaultVertexFormat.ENTITY;
                boolean ok = f.getVertexSize() == ENTITY_STRIDE;
                batchState = ok ? 1 : -1;
                if (!ok) Onix.LOGGER.warn("Onix: ENTITY vertex format is not the expected {}-byte layout ({}); batch emitter disabled", ENTITY_STRIDE, f.getVertexSize());
            } catch (Throwable t) { batchState = -1; reportCacheError(t); }
        }
        return batchState == 1;
    }

    public static void replay(Geom g, PoseStack.Pose pose, VertexConsumer sink,
                              int color, int overlay, int light) {
        // A deduplicated Geom takes its own path; the flat path below reads data.
        if (g.uniquePos != null) { replayDeduped(g, pose, sink, color, overlay, light); return; }
        Matrix4f m = pose.pose();
        Vector3f p = SCRATCH_POS, n = SCRATCH_NRM;
        float[] d = g.data;
        final int count = d.length / 8;
        // Each failed check counts exactly one FB reason, in this order, and then drops to the
        // addVertex loop.
        if (OnixConfig.beBatchEmit) {
            // The class test is exact equality, so a BufferBuilder subclass is counted as
            // FB_CLASS.
            if (sink.getClass() != BufferBuilder.class) { FB_REASONS[FB_CLASS]++; } else if (!batchAbiOk()) { FB_REASONS[FB_CONFIG_OR_ABI]++; } else {
            BufferBuilderAccessor acc = (BufferBuilderAccessor) sink;
            if (!acc.onyx$building()) FB_REASONS[FB_NOT_BUILDING]++;
            else if (!acc.onyx$entityFormat()) FB_REASONS[FB_FORMAT]++;
            else if (acc.onyx$topology() != PrimitiveTopology.QUADS) FB_REASONS[FB_TOPOLOGY]++;
            else if (acc.onyx$elementsToFill() != 0) FB_REASONS[FB_ELEMENTS]++;
            else if (acc.onyx$vertices() + count > MAX_VERTEX_COUNT) FB_REASONS[FB_OVERFLOW]++;
            else {
                // An empty Geom counts FB_EMPTY; the fallback loop then writes nothing but still
                // bumps both replay counters.
                if (count > 0) {
                    // Reserve the whole group at once and write the vertex bytes directly.
                    long addr = acc.onyx$buffer().reserve(count * ENTITY_STRIDE);
                    final long base = addr;
                    for (int i = 0; i < d.length; i += 8) {
                        // The pose matrix is applied in place on the scratch vector.
                        p.set(d[i], d[i + 1], d[i + 2]); m.transformPosition(p);
                        pose.transformNormal(d[i + 5], d[i + 6], d[i + 7], n);
                        BufferBuilderAccessor.onyx$putVec3f(addr, p.x, p.y, p.z);
                        // Byte offsets within each vertex are: position 0–11, color 12–15, uv as
                        // two floats 16–23, overlay 24–27, light 28–31, and normal 32–35.
                        BufferBuilderAccessor.onyx$putRgba(addr + 12L, color);
                        MemoryUtil.memPutFloat(addr + 16L, d[i+3]);
                        MemoryUtil.memPutFloat(addr + 20L, d[i+4]);
                        BufferBuilderAccessor.onyx$putPackedUv(addr + 24L, overlay);
                        BufferBuilderAccessor.onyx$putPackedUv(addr + 28L, light);
                        BufferBuilderAccessor.onyx$putNormals(addr + 32L, n.x, n.y, n.z);
                        addr += ENTITY_STRIDE;
                    }
                    // The builder's counter is advanced only after every vertex is written.
                    acc.onyx$setVertices(acc.onyx$vertices() + count);
                    // The pointer is left at the start of the last vertex written; for 24 vertices
                    // that is base+828.
                    acc.onyx$setVertexPointer(base + (long) (count - 1) * ENTITY_STRIDE);
                    winBatchReplays++; winBatchVerts += count;
                    BATCH_SIZE_HISTO[Math.min(16, 32 - Integer.numberOfLeadingZeros(Math.max(1, count)))]++;
                    winReplays++;
                    return;
                }
                else FB_REASONS[FB_EMPTY]++;
            }
            }
        }
        // This path serves any sink and every failed batch check; color, overlay and light go to
        // every vertex.
        winFallbackReplays++;
        for (int i = 0; i < d.length; i += 8) {
            p.set(d[i], d[i + 1], d[i + 2]); m.transformPosition(p);
            pose.transformNormal(d[i + 5], d[i + 6], d[i + 7], n);
            sink.addVertex(p.x, p.y, p.z, color, d[i + 3], d[i + 4],
                overlay, light, n.x, n.y, n.z);
        }
        winReplays++;
    }

    /**
     * A shared buffer grows only when a model needs more room, to the next power of two. Example:
     * 600 unique positions need 1800 floats, so it grows to 2048.
     */
    private static float[] XF_POS = new float[1536], XF_NRM = new float[1536]; // reused scratch; grown when a model exceeds it
    public static long winUniqueXf, winDedupVerts;
    /**
     * Each unique position and normal is transformed once into XF_POS and XF_NRM, and each vertex
     * then looks up its results by index.
     */
    private static void replayDeduped(Geom g, PoseStack.Pose pose, VertexConsumer sink,
                                      int color, int overlay, int light) {
        Matrix4f m = pose.pose();
        Vector3f p = SCRATCH_POS, n = SCRATCH_NRM;
        int nPos = g.uniquePos.length / 3, nNrm = g.uniqueNrm.length / 3;
        if (XF_POS.length < nPos * 3) XF_POS = new float[Integer.highestOneBit(nPos * 3 - 1) * 2];
        if (XF_NRM.length < nNrm * 3) XF_NRM = new float[Integer.highestOneBit(nNrm * 3 - 1) * 2];
        float[] xp = XF_POS, xn = XF_NRM;
        for (int i = 0; i < nPos; i++) {
            p.set(g.uniquePos[i * 3], g.uniquePos[i * 3 + 1], g.uniquePos[i * 3 + 2]);
            m.transformPosition(p);
            xp[i * 3] = p.x; xp[i * 3 + 1] = p.y; xp[i * 3 + 2] = p.z;
        }
        for (int i = 0; i < nNrm; i++) {
            pose.transformNormal(g.uniqueNrm[i * 3], g.uniqueNrm[i * 3 + 1], g.uniqueNrm[i * 3 + 2], n);
            xn[i * 3] = n.x; xn[i * 3 + 1] = n.y; xn[i * 3 + 2] = n.z;
        }
        int count = g.posIdx.length;
        // Comparing winUniqueXf (transforms done) with winDedupVerts (vertices emitted) shows how
        // much work deduplication saved.
        winUniqueXf += nPos + nNrm; winDedupVerts += count;
        if (OnixConfig.beBatchEmit) {
            // These checks match the flat path and feed the same FB counters.
            if (sink.getClass() != BufferBuilder.class) FB_REASONS[FB_CLASS]++;
            else if (!batchAbiOk()) FB_REASONS[FB_CONFIG_OR_ABI]++;
            else {
            BufferBuilderAccessor acc = (BufferBuilderAccessor) sink;
            if (!acc.onyx$building()) FB_REASONS[FB_NOT_BUILDING]++;
            else if (!acc.onyx$entityFormat()) FB_REASONS[FB_FORMAT]++;
            else if (acc.onyx$topology() != PrimitiveTopology.QUADS) FB_REASONS[FB_TOPOLOGY]++;
            else if (acc.onyx$elementsToFill() != 0) FB_REASONS[FB_ELEMENTS]++;
            else if (acc.onyx$vertices() + count > MAX_VERTEX_COUNT) FB_REASONS[FB_OVERFLOW]++;
            else {
                if (count > 0) {
                    // Reserve the whole group at once and write the vertex bytes directly.
                    long addr = acc.onyx$buffer().reserve(count * ENTITY_STRIDE);
                    final long base = addr;
                    for (int v = 0; v < count; v++) {
                        // Indices are stored in entry units, so they are scaled by 3 into the
                        // transformed arrays.
                        int pi = g.posIdx[v] * 3, ni = g.nrmIdx[v] * 3;
                        BufferBuilderAccessor.onyx$putVec3f(addr, xp[pi], xp[pi + 1], xp[pi + 2]);
                        BufferBuilderAccessor.onyx$putRgba(addr + 12L, color);
                        MemoryUtil.memPutFloat(addr + 16L, g.uvs[v * 2]);
                        MemoryUtil.memPutFloat(addr + 20L, g.uvs[v * 2 + 1]);
                        BufferBuilderAccessor.onyx$putPackedUv(addr + 24L, overlay);
                        BufferBuilderAccessor.onyx$putPackedUv(addr + 28L, light);
                        BufferBuilderAccessor.onyx$putNormals(addr + 32L, xn[ni], xn[ni + 1], xn[ni + 2]);
                        addr += ENTITY_STRIDE;
                    }
                    acc.onyx$setVertices(acc.onyx$vertices() + count);
                    // As on the flat path, the pointer ends at the start of the last written
                    // vertex.
                    acc.onyx$setVertexPointer(base + (long) (count - 1) * ENTITY_STRIDE);
                    winBatchReplays++; winBatchVerts += count;
                    BATCH_SIZE_HISTO[Math.min(16, 32 - Integer.numberOfLeadingZeros(Math.max(1, count)))]++;
                    winReplays++;
                    return;
                }
                else FB_REASONS[FB_EMPTY]++;
            }
            }
        }
        // This fallback reads the same transformed tables, so the pose is applied once per unique
        // entry here as well.
        winFallbackReplays++;
        for (int v = 0; v < count; v++) {
            int pi = g.posIdx[v] * 3, ni = g.nrmIdx[v] * 3;
            sink.addVertex(xp[pi], xp[pi + 1], xp[pi + 2], color,
                g.uvs[v * 2], g.uvs[v * 2 + 1], overlay, light, xn[ni], xn[ni + 1], xn[ni + 2]);
        }
        winReplays++;
    }

    /** Capture sink: collects 8 floats (x,y,z,u,v,nx,ny,nz) per vertex. Marks the capture
     *  as overflowed (uncacheable) past MAX_VERTS vertices. */
    private static final int MAX_VERTS = 16384;
    /**
     * winBatchReplays and winBatchVerts count replays written directly to the buffer;
     * winFallbackReplays counts replays that went through addVertex.
     */
    public static long winBatchReplays, winBatchVerts, winFallbackReplays;
    /**
     * This is only meaningful as a reference compared by identity.
     */
    public static final Object NO_SPRITE = new Object(); // sentinel for "no sprite"

    /**
     * Each addVertex starts a vertex, and setUv and setNormal overwrite the most recent one.
     * Color, overlay and light are dropped because replay supplies its own.
     */
    public static final class Capture implements VertexConsumer {
        private final TextureAtlasSprite sprite; // when set, incoming u,v are mapped into the sprite's atlas region
        /**
         * The initial capacity of 512 floats holds 64 vertices before the list grows.
         */
        private final FloatArrayList data = new FloatArrayList(512);
        /**
         * Holds the offset of the latest vertex; at -1, a setUv or setNormal call before any
         * addVertex is ignored.
         */
        private int base = -1;
        private boolean overflow;
        public Capture(TextureAtlasSprite sprite) { this.sprite = sprite; }

        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer setColor(int argb) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setLineWidth(float w) { return this; }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Once 16384 vertices are stored, further vertices are dropped and overflow stays set,
            // so toGeom discards the whole capture.
            if (data.size() >= MAX_VERTS * 8) { overflow = true; return this; }
            base = data.size();
            data.add(x); data.add(y); data.add(z);
            // A vertex that never receives setUv or setNormal keeps uv (0,0) and an up-facing
            // normal (0,1,0).
            data.add(0f); data.add(0f); // uv (possibly followed by setUv)
            data.add(0f); data.add(1f); data.add(0f); // normal default
            return this;
        }
        @Override
        public VertexConsumer setUv(float u, float v) {
            if (base >= 0) {
                // With a sprite, the incoming uv is mapped through getU/getV into atlas
                // coordinates at capture time, so replay emits atlas uvs directly.
                data.set(base + 3, sprite != null ? sprite.getU(u) : u);
                data.set(base + 4, sprite != null ? sprite.getV(v) : v);
            }
            return this;
        }
        @Override
        public VertexConsumer setNormal(float nx, float ny, float nz) {
            if (base >= 0) { data.set(base + 5, nx); data.set(base + 6, ny); data.set(base + 7, nz); }
            return this;
        }

        /** On overflow or an empty capture, returns an uncacheable Geom with no geometry. */
        public Geom toGeom(int poseHash) {
            // An uncacheable result does not count toward winCaptures.
            if (overflow || data.isEmpty()) return new Geom(null, poseHash);
            winCaptures++;
            float[] flat = data.toFloatArray();
            // Deduplication is tried only when beCornerDedup is on; if it gives up, the flat array
            // is kept.
            Geom deduped = OnixConfig.beCornerDedup ? tryDedupe(flat, poseHash) : null;
            return deduped != null ? deduped : new Geom(flat, poseHash);
        }
    }

    /** Try the unique-corner form: positions and normals are deduplicated by exact bit
     *  equality (at most 512 each). Returns null when the form does not fit or saves nothing. */
    private static Geom tryDedupe(float[] flat, int poseHash) {
        int n = flat.length / 8;
        // posIdx and nrmIdx are shorts, so more vertices than Short.MAX_VALUE cannot be indexed.
        if (n == 0 || n > Short.MAX_VALUE) return null;
        // Each table holds at most 512 entries, or n if that is smaller.
        float[] uPos = new float[Math.min(n, 512) * 3], uNrm = new float[Math.min(n, 512) * 3];
        int nPos = 0, nNrm = 0;
        short[] posIdx = new short[n], nrmIdx = new short[n];
        float[] uvs = new float[n * 2];
        for (int v = 0; v < n; v++) {
            int b = v * 8;
            int pi = indexOf(uPos, nPos, flat[b], flat[b + 1], flat[b + 2]);
            // A new position that would overflow the full table abandons the form and returns
            // null; the normal table below does the same.
            if (pi < 0) { if (nPos * 3 == uPos.length) return null; uPos[nPos * 3] = flat[b]; uPos[nPos * 3 + 1] = flat[b + 1]; uPos[nPos * 3 + 2] = flat[b + 2]; pi = nPos++; }
            int ni = indexOf(uNrm, nNrm, flat[b + 5], flat[b + 6], flat[b + 7]);
            if (ni < 0) { if (nNrm * 3 == uNrm.length) return null; uNrm[nNrm * 3] = flat[b + 5]; uNrm[nNrm * 3 + 1] = flat[b + 6]; uNrm[nNrm * 3 + 2] = flat[b + 7]; ni = nNrm++; }
            posIdx[v] = (short) pi; nrmIdx[v] = (short) ni; uvs[v * 2] = flat[b + 3]; uvs[v * 2 + 1] = flat[b + 4];
        }
        // Example: a 24-vertex cube with 8 positions and 6 normals needs 14 entries and is
        // deduplicated, while a 4-vertex quad needing 4 positions and 1 normal stays flat.
        if (nPos + nNrm >= n) return null; // no savings — flat form is cheaper to replay
        return new Geom(poseHash, Arrays.copyOf(uPos, nPos * 3), Arrays.copyOf(uNrm, nNrm * 3), posIdx, nrmIdx, uvs);
    }
    /**
     * This is a linear search comparing raw bits, so 0.0 and -0.0 are separate entries and NaNs
     * with the same bits match each other.
     */
    private static int indexOf(float[] table, int count, float x, float y, float z) {
        int bx = Float.floatToRawIntBits(x), by = Float.floatToRawIntBits(y), bz = Float.floatToRawIntBits(z);
        for (int i = 0; i < count; i++) {
            int t = i * 3;
            if (Float.floatToRawIntBits(table[t]) == bx && Float.floatToRawIntBits(table[t + 1]) == by
                && Float.floatToRawIntBits(table[t + 2]) == bz) return i;
        }
        return -1;
    }

    /**
     * The private constructor leaves only the static members and nested types.
     */
    private BeModelGeometry() {}
}
