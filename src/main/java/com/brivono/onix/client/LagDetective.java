package com.brivono.onix.client;

import com.brivono.onix.client.mixin.SectionRenderDispatcherAccessor;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;

/**
 * Automatic lag attribution: the answer to "why is Minecraft lagging?".
 *
 * <p>Detects frame spikes (a frame far slower than the smoothed average) and sustained
 * slowdowns, and classifies each one against live evidence, checked in this order:
 *
 * <ul>
 *   <li><b>GC pause</b> — MX-bean collection-time delta since the last sample.</li>
 *   <li><b>Server tick</b> — the integrated server reports a slow tick; the WORLD is lagging.</li>
 *   <li><b>Chunk rebuilds</b> — the dispatcher's rebuild queue surged.</li>
 *   <li><b>Particles</b> — the live total surged past its smoothed norm.</li>
 *   <li><b>Entity crowd</b> — loaded entity count surged past its smoothed norm.</li>
 *   <li><b>Memory pressure</b> — heap over 90% with frequent collections.</li>
 *   <li><b>External</b> — nothing the game did: another program, the OS, or the GPU driver
 *       took the frame.</li>
 * </ul>
 *
 * <p>Memory is bounded: only the last 30 events are kept, for {@code /onyx lag-detector}
 * and {@link #recentEvents()}.
 */
public final class LagDetective {
    private LagDetective() {}

    public static final class Event {
        /**
         * Stamped at construction; current() and whyReport() measure age from it.
         */
        public final long nano = System.nanoTime();
        /** Short cause label: "GC pause", "chunk rebuilds", … */
        public final String cause;
        /** Single-line human explanation. */
        public final String detail;
        /** Terse chat line. */
        public final String shortDetail;
        public final double frameMs;
        /** True when a dedicated measurement backs the cause; false = pure correlation. */
        public final boolean measured;

        Event(String cause, String detail, String shortDetail, double frameMs, boolean measured) {
            this.cause = cause;
            this.detail = detail;
            this.shortDetail = shortDetail;
            this.frameMs = frameMs;
            this.measured = measured;
        }
    }

    /**
     * Trimmed to 30 by verdict(); eventCount keeps the lifetime total.
     */
    private static final ArrayDeque<Event> EVENTS = new ArrayDeque<>();
    /** Total events ever recorded this session (the ring keeps only the last 30). */
    public static long eventCount;

    // EMAs — smoothed baselines so judgments are relative to THIS session's normal.
    private static double emaFrameMs = -1;
    private static double emaParticles = -1;
    private static double emaEntities = -1;
    private static double emaQueue = -1;

    private static long lastFrameNano;
    private static long warmupUntil;
    private static long lastSampleNano;

    // Half-second samples.
    private static long gcCountPrev = -1, gcMsPrev;
    private static long gcCountNow, gcMsDelta1s;
    private static int particlesNow, entitiesNow, queueNow;

    /** The section render dispatcher, whose queue size signals rebuild pressure. */
    public static Object dispatcher;

    private static double sagAvgMs;      // fast average used for sag detection
    private static long sagSinceNano;    // when the average first over-ran its baseline (0 = not)

    private static long lastVerdictNano;

    /** Forget the session so one world's lag can't blame another. */
    public static void reset() {
        EVENTS.clear();
        emaFrameMs = emaParticles = emaEntities = emaQueue = -1;
        lastFrameNano = 0;
        gcCountPrev = -1;
        sagSinceNano = 0;
        // Judgments wait 15s after a reset so join-time loading does not set the baseline or get
        // blamed.
        warmupUntil = System.nanoTime() + 15_000_000_000L;
    }

    // ---------------------------------------------------------- per-frame driver

    public static void onFrame(Minecraft mc) {
        if (!OnixConfig.lagDetective || mc.level == null || mc.player == null) return;
        long now = System.nanoTime();
        if (lastFrameNano == 0L) {
            // The first frame only stamps the time because there is no interval to measure yet.
            lastFrameNano = now;
            return;
        }
        double frameMs = (now - lastFrameNano) / 1_000_000.0;
        lastFrameNano = now;
        // Such frames also skip the baseline update, so one long pause does not inflate it.
        if (frameMs > 1000) return; // resume / alt-tab lull, not a lag spike

        boolean warm = now >= warmupUntil && emaFrameMs > 0;
        // Instant judgment against the smoothed baseline (never fed by the spike itself).
        if (warm && frameMs > Math.max(4.0 * emaFrameMs, emaFrameMs + 30.0)) verdict(mc, frameMs);

        // An alpha of 0.002 makes this slow, roughly a 500-frame memory.
        emaFrameMs = emaFrameMs < 0 ? frameMs : emaFrameMs + 0.002 * (frameMs - emaFrameMs);

        // Sustained sag: a fast average that runs well above the longer baseline for >2s.
        // One verdict per 2s of a sustained run.
        sagAvgMs = sagAvgMs <= 0 ? frameMs : sagAvgMs + 0.02 * (frameMs - sagAvgMs);
        // Dividing by 0.7 means about 43% slower than baseline, e.g. baseline 10ms flags sag above
        // ~14.3ms.
        if (warm && sagAvgMs > emaFrameMs / 0.7) {
            if (sagSinceNano == 0) sagSinceNano = now;
            else if (now - sagSinceNano > 2_000_000_000L) {
                verdict(mc, sagAvgMs);
                // Restarting the timer here allows at most one sag verdict per 2s of a continuous
                // run.
                sagSinceNano = now;
            }
        } else sagSinceNano = 0L;

        if (now - lastSampleNano >= 500_000_000L) {
            lastSampleNano = now;
            sample(mc);
        }
    }

    private static void sample(Minecraft mc) {
        // GC totals, summed across collectors (beans may report -1 when undefined).
        long gcC = 0, gcM = 0;
        for (GarbageCollectorMXBean b : ManagementFactory.getGarbageCollectorMXBeans()) {
            // Skips undefined (-1) and zero values so one collector cannot pull the totals down.
            if (b.getCollectionCount() > 0) gcC += b.getCollectionCount();
            if (b.getCollectionTime() > 0) gcM += b.getCollectionTime();
        }
        // The first sample only seeds the totals; after that the deltas cover the interval since
        // the previous sample.
        if (gcCountPrev >= 0) {
            gcCountNow = gcC - gcCountPrev;
            gcMsDelta1s = gcM - gcMsPrev;
        }
        gcCountPrev = gcC;
        gcMsPrev = gcM;
        entitiesNow = mc.level.getEntityCount();
        // Sum every number in the particle count string.
        try {
            particlesNow = parseTotal(mc.particleEngine.countParticles());
        } catch (Throwable ignored) {
            particlesNow = -1;
        }
        try {
            // -1 when no dispatcher is set or access fails; ema() ignores negatives, so the
            // baseline holds.
            queueNow = dispatcher != null ? ((SectionRenderDispatcherAccessor) dispatcher).onyx$queue().size() : -1;
        } catch (Throwable ignored) {
            queueNow = -1;
        }
        emaParticles = ema(emaParticles, particlesNow);
        emaEntities = ema(emaEntities, entitiesNow);
        emaQueue = ema(emaQueue, queueNow);
    }

    private static double ema(double prev, double v) {
        // A negative value means unavailable, so the previous baseline is kept.
        if (v < 0) return prev;
        return prev < 0 ? v : prev + 0.02 * (v - prev);
    }

    // ---------------------------------------------------------- classification

    private static void verdict(Minecraft mc, double frameMs) {
        long now = System.nanoTime();
        // The timestamp is set only when an event is recorded, so suppressed calls do not extend
        // the quiet period.
        if (now - lastVerdictNano < 2_000_000_000L) return; // one verdict per fault burst
        String cause = null, detail = null, terse = null;
        boolean measured = false;
        // The floor keeps the excess finite if the baseline is still unset (-1).
        double excess = frameMs - Math.max(0.1, emaFrameMs);

        // Checks run in order and the first match wins. GC needs at least 20ms and half the
        // excess, e.g. a 103ms frame over a 3ms baseline needs at least 50ms of GC.
        if (gcMsDelta1s >= Math.max(20, excess * 0.5)) {
            cause = "GC pause";
            measured = true;
            detail = String.format("%dms memory cleanup (%d collections in the last second)", gcMsDelta1s, gcCountNow);
            terse = gcMsDelta1s + "ms memory cleanup";
        }
        double mspt = -1;
        IntegratedServer server = mc.getSingleplayerServer();
        if (server != null) mspt = server.getAverageTickTimeNanos() / 1_000_000.0;
        if (cause == null && mspt > 55) { // tick>50ms ≈ below 20 TPS
            cause = "server tick";
            measured = true;
            detail = String.format("%.0fms per tick — the WORLD is lagging, rendering is fine", mspt);
            terse = String.format("%.0fms/tick — world lag", mspt);
        }
        // Needs more than 8 queued and triple the baseline, e.g. a baseline of 10 needs over 30.
        if (cause == null && queueNow > 8 && emaQueue >= 0 && queueNow > 3.0 * Math.max(2, emaQueue)) {
            cause = "chunk rebuilds";
            detail = queueNow + " sections queued for rebuild (normally ~" + (int) emaQueue + ")";
            terse = queueNow + " sections queued";
        }
        // The floors keep a near-empty baseline from flagging small counts, e.g. a baseline of 20
        // still needs over 500.
        if (cause == null && particlesNow > 500 && emaParticles >= 0
                && particlesNow > 3.0 * Math.max(50, emaParticles)) {
            cause = "particles";
            detail = String.format("%,d active (normally ~%,d)", particlesNow, (int) emaParticles);
            terse = String.format("%,d active (~%,d usual)", particlesNow, (int) emaParticles);
        }
        if (cause == null && entitiesNow > 200 && emaEntities >= 0
                && entitiesNow > 2.0 * Math.max(50, emaEntities)) {
            cause = "entity crowd";
            detail = String.format("%,d entities loaded (normally ~%,d)", entitiesNow, (int) emaEntities);
            terse = String.format("%,d loaded (~%,d usual)", entitiesNow, (int) emaEntities);
        }
        if (cause == null) {
            Runtime rt = Runtime.getRuntime();
            long used = rt.totalMemory() - rt.freeMemory();
            // Integer percent, so 90.9% counts as 90 and does not trigger.
            if (used * 100 / rt.maxMemory() > 90 && gcCountNow >= 3) {
                cause = "memory pressure";
                detail = "heap over 90% with frequent GC — consider allocating Minecraft more RAM";
                terse = "heap >90% — add RAM";
            }
        }
        if (cause == null) {
            cause = "external";
            detail = "nothing in Minecraft changed — likely another program, the OS, or the GPU driver";
            terse = "background app / OS / driver";
        }

        lastVerdictNano = now;
        eventCount++;
        EVENTS.addLast(new Event(cause, detail, terse, frameMs, measured));
        while (EVENTS.size() > 30) EVENTS.removeFirst();
    }

    /** Sums every integer found in a count string. */
    private static int parseTotal(String s) {
        // cur is -1 between numbers and is otherwise the number being read, e.g. "P: 12. T: 30"
        // gives 42.
        int total = 0, cur = -1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                cur = (cur < 0 ? 0 : cur * 10) + (c - '0');
            } else if (cur >= 0) {
                total += cur;
                cur = -1;
            }
        }
        // Adds a number that runs to the end of the string.
        return cur >= 0 ? total + cur : total;
    }

    // ---------------------------------------------------------- query API

    /** The most recent event, while it's fresh enough to show on the overlay (≤5s), else null. */
    public static Event current() {
        Event e = EVENTS.peekLast();
        return e != null && System.nanoTime() - e.nano <= 5_000_000_000L ? e : null;
    }

    /** The whole ring of events (oldest first). Empty when nothing's caught. */
    public static List<Event> recentEvents() {
        // A copy, so callers can't alter the ring.
        return new ArrayList<>(EVENTS);
    }

    /** Report lines for {@code /onyx lag-detector} — newest first. */
    public static List<String> whyReport() {
        List<String> out = new ArrayList<>();
        if (EVENTS.isEmpty()) {
            out.add("§7No lag events recorded this session. Smooth sailing.");
            return out;
        }
        out.add("§7Last " + EVENTS.size() + " lag event(s), newest first:");
        Iterator<Event> it = EVENTS.descendingIterator();
        long now = System.nanoTime();
        while (it.hasNext()) {
            Event e = it.next();
            // Age is whole seconds, rounded down.
            out.add(String.format("§8%4ds ago §f%s §7— %s §8(%.0fms frame%s)",
                    (now - e.nano) / 1_000_000_000L, e.cause, e.detail, e.frameMs,
                    e.measured ? ", measured" : ", correlated"));
        }
        return out;
    }

    // ---------------------------------------------------------- test seam

    /** Drive one classification with injected evidence. */
    public static Event testAttribution(Minecraft mc,
            double frameMs, long gcMs, int particles, int queued) {
        // Overwrites live samples, seeds baselines only if unset, and clears the throttle so the
        // injected evidence is judged directly.
        gcMsDelta1s = gcMs;
        gcCountNow = gcMs > 0 ? 1 : 0;
        particlesNow = particles;
        queueNow = queued;
        if (emaFrameMs < 0) emaFrameMs = 3.0;
        if (emaParticles < 0) emaParticles = 100;
        if (emaQueue < 0) emaQueue = 2;
        lastVerdictNano = 0;
        verdict(mc, frameMs);
        return EVENTS.peekLast();
    }
}
