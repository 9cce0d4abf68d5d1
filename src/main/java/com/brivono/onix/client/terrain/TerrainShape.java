package com.brivono.onix.client.terrain;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.Arrays;
import java.util.concurrent.atomic.LongAdder;

/**
 * Developer terrain instrumentation.
 *
 * <p>Window counters are plain static tallies cleared by {@link #resetWindow()}. The deep mode
 * ({@code -Donix.test.shapeMetrics=true} / {@link #deep}) additionally compares, per section and
 * layer, the draw parameters (first index, index count, base vertex, buffer identity) and the
 * visibility frame over frame, classifying each key as unchanged, visibility-only change,
 * params change, new or gone. It also records key lifetimes and per-frame invalidation sizes.
 */
public final class TerrainShape {

    /** Deep metrics mode. */
    public static volatile boolean deep = Boolean.getBoolean("onix.test.shapeMetrics");

    /** Current render-layer ordinal; the top byte of the observe key. */
    static int currentLayerOrd;

    /** Previous and current frame: key -> (params << 32 | visibility bits). */
    private static Long2LongOpenHashMap prev = new Long2LongOpenHashMap(4096);
    private static Long2LongOpenHashMap cur = new Long2LongOpenHashMap(4096);

    static {
        // Absent keys read back as MISSING, which the frame comparison relies on.
        prev.defaultReturnValue(Long.MIN_VALUE);
        cur.defaultReturnValue(Long.MIN_VALUE);
    }

    // Deep window tallies
    public static long stFrames;
    public static long stUnchanged;
    public static long stVisChanged;
    public static long stParamsChanged;
    public static long stNew;
    public static long stGone;
    public static long stLifeSum;
    public static long stLifeCount;
    public static long stLifeMax;
    /** Key lifetimes in frames, log2 buckets; bucket 16 collects everything larger. */
    public static final int[] LIFETIME_HISTO = new int[17];
    public static long invEvents;
    public static long invEntireFrames;
    /** Invalidated keys per frame, log2 buckets; bucket 16 collects everything larger. */
    public static final int[] INVSIZE_HISTO = new int[17];

    static void frameBoundary() {
        winFrames++;
        if (!deep) {
            // Outside deep mode the maps are emptied, so enabling deep later starts fresh instead
            // of comparing against stale frames; the check skips clearing already-empty maps every
            // frame.
            if (!cur.isEmpty() || !prev.isEmpty()){
                cur.clear();
                prev.clear();
                age.clear();
            }
            return;
        }
        stFrames++;
        var prevRecords = prev.size();
        long invThisFrame = 0;
        ObjectIterator<Long2LongMap.Entry> entries = cur.long2LongEntrySet().fastIterator();
        while (entries.hasNext()) {
            Long2LongMap.Entry e = entries.next();
            long k = e.getLongKey(), v = e.getLongValue();
            // Removing matched keys leaves prev holding only keys not seen this frame, which the
            // loop below counts as gone.
            long pv = prev.remove(k);
            if (pv == MISSING) {
                stNew++;
                age.put(k, 0);
                continue;
            }
            if (pv == v) {
                stUnchanged++;
                age.addTo(k, 1);
                continue;
            }
            // High 32 bits hold the params hash, low 32 the visibility bits, so equal high halves
            // mean only visibility changed.
            if ((pv >>> 32) != (v >>> 32)) stParamsChanged++; else stVisChanged++;
            invThisFrame++;
            // Records the lifetime of the old state, then restarts the key's count at zero.
            flushAge(k);
            age.put(k, 0);
        }
        // Whatever is left in prev was not seen this frame.
        for (LongIterator it = prev.keySet().iterator(); it.hasNext(); ) {
            long k = it.nextLong();
            stGone++;
            invThisFrame++;
            flushAge(k);
        }
        if (invThisFrame > 0) {
            invEvents++;
            // A single invalidation goes to bucket 0, otherwise the bit length, e.g. 5 keys give
            // bit length 3, so bucket 3; bucket 1 stays unused.
            INVSIZE_HISTO[invThisFrame == 1 ? 0 : Math.min(16, 64 - Long.numberOfLeadingZeros(invThisFrame))]++;
            // At least as many invalidations as the previous frame had keys.
            if (prevRecords > 0 && invThisFrame >= prevRecords) invEntireFrames++;
        }
        // Gone keys are still in prev. Clearing before the swap means the map reused as the next
        // cur starts empty.
        prev.clear();
        var swap = prev; prev = cur; cur = swap;
    }

    static void observe(int x, int y, int z, float vis, int firstIndex, int indexCount,
            int baseVertex, Object vertexBuffer) {
        // Block coordinates shift by 4 to section coordinates; x and z keep 24 bits, y only 8,
        // e.g. x = -1 gives section -1, stored as 0xFFFFFF.
        long key = (long) currentLayerOrd << 56 | ((y >> 4) & 0xFFL) << 48
                | ((z >> 4) & 0xFFFFFFL) << 24 | ((x >> 4) & 0xFFFFFFL);
        // Identity hash of the buffer, so a new buffer object normally changes params even with
        // identical indices.
        int params = mix32(mix32(mix32(firstIndex, indexCount), baseVertex),
                System.identityHashCode(vertexBuffer));
        // Raw float bits make the visibility comparison exact: 0.0 and -0.0 count as different.
        cur.put(key, (long) params << 32 | (Float.floatToRawIntBits(vis) & 0xFFFFFFFFL));
    }

    private static void flushAge(long key) {
        // A key with no age entry yields 0, so its lifetime is counted as 0.
        int life = age.remove(key);
        stLifeSum += life;
        stLifeCount++;
        if (life > stLifeMax) stLifeMax = life;
        // Bucket is the bit length of the lifetime, e.g. 5 frames go to bucket 3; 32768 or more
        // land in bucket 16.
        LIFETIME_HISTO[life <= 0 ? 0 : Math.min(16, 32 - Integer.numberOfLeadingZeros(life))]++;
    }

    private static int mix32(int seed, int value) {
        int h = seed * 0x9E3779B9 + value;
        h ^= h >>> 16;
        return h * 0x85EBCA6B;
    }

    private static final long MISSING = Long.MIN_VALUE;
    /** Frames each key has stayed unchanged. */
    private static final Long2IntOpenHashMap age = new Long2IntOpenHashMap(8192);

    /** {@code [p50, p95]} in frames, as the lower bound of the matching lifetime bucket. */
    public static long[] lifetimePercentiles() {
        long total = 0;
        for (var h : LIFETIME_HISTO) total += h;
        long p50 = -1, p95 = -1, acc = 0;
        for (int i = 0; i < LIFETIME_HISTO.length; i++) {
            acc += LIFETIME_HISTO[i];
            if (total > 0 && p50 < 0 && acc * 2 >= total)
                p50 = i == 0 ? 0 : 1L << (i - 1);
            // First bucket where the running count reaches 95% of the total.
            if (total > 0 && p95 < 0 && acc * 20 >= total * 19)
                p95 = i == 0 ? 0 : 1L << (i - 1);
        }
        // An empty histogram leaves both at -1, reported as 0.
        return new long[]{Math.max(0, p50), Math.max(0, p95)};
    }

    /** Resets every window counter and the deep window tallies. The per-key maps carry across. */
    public static void resetWindow() {
        // prev, cur and age are kept, so deep comparisons continue across windows.
        winFrames = winCaptures = winCapturesEmpty = winSelects = winSections = winBuckets
                = winBatches = winDraws = winIndices = winTableBytes = winFallbackBuckets
                = winFallbackDraws = 0L;
        meshSwaps.reset();
        stFrames = stUnchanged = stVisChanged = stParamsChanged = stNew = stGone
                = stLifeSum = stLifeCount = stLifeMax = invEvents = invEntireFrames = 0L;
        Arrays.fill(INVSIZE_HISTO, 0);
        Arrays.fill(LIFETIME_HISTO, 0);
    }

    // ─────────────────────────────────────────────────────────── WINDOW counters
    public static long winFrames;
    public static long winCaptures;
    public static long winCapturesEmpty;
    public static long winSelects;
    public static long winSections;
    public static long winBuckets;
    public static long winBatches;
    public static long winDraws;
    public static long winIndices;
    public static long winTableBytes;
    public static long winFallbackBuckets;
    public static long winFallbackDraws;
    public static final LongAdder meshSwaps = new LongAdder();

    private TerrainShape() {}
}
