package com.brivono.onix.client.terrain;

import com.brivono.onix.client.OnixConfig;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

/**
 * Persistent per-section, per-layer table of the last observed draw parameters and visibility.
 *
 * <p>Each observation is compared with the stored entry: a first sighting counts as
 * {@code missNew}, an identical entry as a hit. A differing entry counts as {@code missAfterMesh}
 * when {@link #onMeshSwap} recorded the section beforehand, otherwise as {@code missChanged} when
 * only the visibility differs, or {@code missUnexpected} when the draw parameters changed.
 */
public final class TerrainTable {
    /** Key -> (params << 32 | visibility bits). */
    private static final Long2LongOpenHashMap TABLE = new Long2LongOpenHashMap(4096);
    /** Returned by the table for absent keys. */
    private static final long MISSING = Long.MIN_VALUE;

    static {
        // Absent keys read back as MISSING, marking a first sighting.
        TABLE.defaultReturnValue(MISSING);
    }

    /** bits [0, 24)   sectionX
     * bits [24, 48)  sectionZ
     * bits [48, 56)  sectionY
     * bits [56, 64)  layerOrd    */
    static long key(int layerOrd, int x, int y, int z) {
        // Same layout as the TerrainShape observe key; y keeps only 8 bits.
        return (long) layerOrd << 56
                | ((((y >> 4) & 0xFFL)) << 48)
                | ((((z >> 4) & 0xFFFFFFL) << 24))
                | ((x >> 4) & 0xFFFFFFL);}

    static void observe(int layerOrd, int x, int y, int z, float vis, int firstIndex, int indexCount,
                        int baseVertex, Object vertexBuffer) {
        var k = key(layerOrd, x, y, z);
        int params = mix32(mix32(mix32(firstIndex, indexCount),
                baseVertex), System.identityHashCode(vertexBuffer));
        long v = (long) params << 32 | (Float.floatToRawIntBits(vis) & 0xFFFFFFFFL);
        long prev = TABLE.get(k);
        if (prev == MISSING) {
            missNew++;
            // First sighting; drop any pending mesh-swap record.
            consumePending(k);
        } else if (prev == v) {
            // A hit leaves any pending record in place until the next differing observation.
            hits++;
        } else if (consumePending(k)) {
            missAfterMesh++;
        } else if ((prev >>> 32) == (v >>> 32)) {
            missChanged++;
        } else {
            missUnexpected++;
        }
        TABLE.put(k, v);
    }

    private static boolean consumePending(long k) {
        // onMeshSwap may add records from another thread.
        synchronized (PENDING_MESH) {
            return PENDING_MESH.remove(k);
        }
    }

    /** Records all four layers of the section at the given origin as pending a mesh change. */
    public static void onMeshSwap(int originX, int originY, int originZ) {
        // With the table disabled nothing is recorded, so changes fall to missChanged or
        // missUnexpected.
        if (!OnixConfig.terrainPersistentTable) return;
        synchronized (PENDING_MESH) {
            for (int layerOrd = 0; layerOrd < 4; layerOrd++)
                PENDING_MESH.add(key(layerOrd, originX, originY, originZ));
            // Counts four per call even when keys were already pending.
            evInvalidated += 4;
        }
    }

    /** Clears the table and all pending mesh-swap records. */
    public static void reset() {
        TABLE.clear();
        synchronized (PENDING_MESH) { PENDING_MESH.clear(); }
        evWorldResets++;
    }

    /**
     * Only counters reset; TABLE and pending records stay.
     */
    public static void resetWindowCounters() { hits = missNew = missChanged = missAfterMesh = missUnexpected = evInvalidated = evWorldResets= 0; }

    public static int size() { return TABLE.size(); }

    private static int mix32(int seed, int value) { int h = seed * 0x9E3779B9 + value; h ^= h >>> 16; return h * 0x85EBCA6B; }

    /** Window counters. */
    public static long hits, missNew, missChanged, missAfterMesh, evInvalidated, evWorldResets,
      missUnexpected;
    /** Keys recorded by {@link #onMeshSwap}, consumed by the next differing observation. */
    private static final LongOpenHashSet PENDING_MESH = new LongOpenHashSet(256);

    private TerrainTable() {}
}
