package com.brivono.onix.client;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.Arrays;

/**
 * Rolling FPS + CPU statistics for the F3 overlay.
 *
 * <ul>
 *   <li><b>FPS</b> — an instantaneous rate (updated ~4×/s) plus a <em>trailing</em>
 *       average built from a ring of one-second buckets covering the last 10 minutes. On a
 *       fresh world join the average uses fewer buckets until the full window has elapsed.</li>
 *   <li><b>CPU</b> — the JVM's own process CPU load, smoothed.</li>
 * </ul>
 */
public final class F3Stats {
    // ---- FPS: instantaneous ----
    private static long windowStart;
    private static int windowFrames;
    private static volatile int instantFps = -1;

    // ---- FPS: 10-minute / current-second ring buffers ----
    private static final int BUCKET_COUNT = 10 * 60;
    /**
     * Ring of 600 one-second frame counts; runningSum always equals the sum of the filled slots,
     * so the average never needs a rescan.
     */
    private static final int[] BUCKETS = new int[BUCKET_COUNT];
    private static int bucketsFilled;
    private static int bucketHead;
    private static long runningSum;
    private static long secondStart;
    private static int secondFrames;

    // ---- CPU ----
    private static final OperatingSystemMXBean OS_BEAN = resolveOsBean();
    private static long lastCpuSampleNanos;
    private static volatile double cpuLoadPct = -1.0;

    private static OperatingSystemMXBean resolveOsBean() {
        try {
            java.lang.management.OperatingSystemMXBean b = ManagementFactory.getOperatingSystemMXBean();
            // Null when the platform bean is not the com.sun subtype or lookup throws; CPU
            // sampling is then skipped for good and cpuLoad() stays -1.
            return b instanceof OperatingSystemMXBean sunBean ? sunBean : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Call once per rendered frame. */
    public static void onFrame() {
        long now = System.nanoTime();
        // Zero means not started, which is also the state reset() restores.
        if (windowStart == 0L) {
            windowStart = now;
            windowFrames = 0;
        }
        windowFrames++;
        long delta = now - windowStart;
        if (delta >= 250_000_000L) { // refresh the displayed number 4×/second
            // Example: 60 frames over 250,000,000ns gives 60 * 1e9 / 2.5e8 = 240 FPS.
            instantFps = (int) Math.round(windowFrames * 1_000_000_000.0 / delta);
            windowStart = now;
            windowFrames = 0;
        }

        // 10-minute rolling average — sum whole elapsed seconds straight from the counter.
        if (secondStart == 0L) {
            secondStart = now;
            secondFrames = 0;
        }
        long secDelta = now - secondStart;
        if (secDelta >= 2_000_000_000L) {
            // Lag out-ran the wheel; never run the window backwards into the idle past.
            secondStart = now;
            // The partial second's frames are dropped too, and the skipped seconds get no buckets,
            // so a pause never lowers the average.
            secondFrames = 0;
        } else if (secDelta >= 1_000_000_000L) {
            if (bucketsFilled == BUCKET_COUNT) {
                // When full, the head slot holds the oldest second, so its count leaves the sum
                // before it is overwritten.
                runningSum -= BUCKETS[bucketHead];
            } else {
                bucketsFilled++;
            }
            BUCKETS[bucketHead] = secondFrames;
            runningSum += secondFrames;
            bucketHead = (bucketHead + 1) % BUCKET_COUNT;
            // Advance by exactly one second rather than to now, so the leftover fraction counts
            // toward the next bucket and bucket edges do not drift.
            secondStart += 1_000_000_000L;
            secondFrames = 0;
        }
        // The current frame belongs to the second that is open after any rollover.
        secondFrames++;

        // The first frame samples at once, then at most every 0.5s.
        if (OS_BEAN != null && (lastCpuSampleNanos == 0L || now - lastCpuSampleNanos >= 500_000_000L)) {
            try {
                double load = OS_BEAN.getProcessCpuLoad(); // 0..1, or negative if unavailable
                if (load >= 0.0) {
                    double pct = load * 100.0;
                    // Blend of 60% old and 40% new; e.g. shown 50%, reading 100% gives 70%.
                    cpuLoadPct = cpuLoadPct < 0.0 ? pct : cpuLoadPct * 0.6 + pct * 0.4;
                }
            } catch (Throwable ignored) {}
            lastCpuSampleNanos = now;
        }
    }

    /** Instantaneous FPS (refreshed 4×/s), or {@code -1} before enough frames have elapsed. */
    public static int instantFps() {
        return instantFps;
    }

    /**
     * Average FPS over the trailing 10-minute window, or {@code -1} before the first second of
     * a session has elapsed. During the first ~10 minutes of a world, the denominator is only
     * the full seconds observed so far.
     */
    public static double averageFps() {
        // Example: 600 buckets summing 36,000 frames gives 60.0.
        return bucketsFilled == 0 ? -1.0 : runningSum / (double) bucketsFilled;
    }

    /** Seconds used by {@link #averageFps()} — grows until the full window has elapsed, then constant. */
    public static int averageWindowSeconds() {
        return bucketsFilled;
    }

    /** Window length for the overlay label: seconds below one minute (e.g. {@code "45s"}), whole minutes otherwise (e.g. {@code "10m"}). */
    public static String windowLabel() {
        int s = bucketsFilled;
        // Minutes round down, e.g. 125 buckets shows "2m".
        return s < 60 ? s + "s" : (s / 60) + "m";
    }

    /** Process CPU load in percent (0–100), or {@code -1} if unknown. */
    public static double cpuLoad() {
        return cpuLoadPct;
    }

    /**
     * Smooths the GPU stat for display: valid readings are averaged over each half-second,
     * and that mean is blended into the shown value. Returns {@code -1} until the first
     * half-second with a reading has passed.
     */
    public static double gpuDisplay(double rawUtilization) {
        long now = System.nanoTime();
        // NaN and negative readings are skipped, so a half-second with none leaves the shown value
        // unchanged.
        if (!Double.isNaN(rawUtilization) && rawUtilization >= 0.0) {
            gpuAccum += rawUtilization;
            gpuAccumN++;
        }
        if (lastGpuShownNanos == 0L) lastGpuShownNanos = now;
        if (now - lastGpuShownNanos >= 500_000_000L) {
            if (gpuAccumN > 0) {
                double mean = gpuAccum / gpuAccumN;
                gpuShown = gpuShown < 0.0 ? mean : gpuShown * 0.6 + mean * 0.4;
            }
            gpuAccum = 0.0;
            gpuAccumN = 0;
            lastGpuShownNanos = now;
        }
        return gpuShown;
    }

    /** Half-second-smoothed GPU stat, {@code -1} until the first reading. */
    private static double gpuShown = -1.0;
    private static double gpuAccum;
    private static int gpuAccumN;
    private static long lastGpuShownNanos;

    /** Resets the FPS counters so stale stats don't carry across worlds. */
    public static void reset() {
        // CPU and GPU smoothing are left alone here and carry across worlds.
        windowStart = 0L;
        windowFrames = 0;
        instantFps = -1;
        Arrays.fill(BUCKETS, 0);
        bucketsFilled = 0;
        bucketHead = 0;
        runningSum = 0L;
        secondStart = 0L;
        secondFrames = 0;
    }

    private F3Stats() {}
}
