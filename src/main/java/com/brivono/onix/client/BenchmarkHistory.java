/*
 * Keeps a rolling JSON log of benchmark results in the loader's config directory and turns each
 * new result into a colored text summary against the latest run near the same spot.
 * compareAndStore loads the whole list, searches it for a previous match, appends the new run,
 * trims the list, saves it, and then builds the summary. load and save swallow every exception, so
 * an unreadable file acts as an empty history and a failed write drops the run without notice.
 */
package com.brivono.onix.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Every benchmark result is remembered, and re-running at (roughly) the same spot shows the delta
 * vs last time — with warnings when the numbers aren't comparable (entity count differs,
 * time-of-day shifted).
 */
final class BenchmarkHistory {

    /**
     * Fields are plain and non-final so Gson can fill them reflectively. The settings fingerprint
     * decides the "unchanged/CHANGED" line of the summary.
     */
    static final class Entry {
        long time;
        String world;
        String dim;
        String settings; // settings fingerprint at that run
        int x, y, z;
        int entities;
        long dayTime;
        double avgFps, low1, low01, cv;
        String grade;
    }

    private static final Gson GSON = new GsonBuilder().create();
    /**
     * Only the newest 200 runs survive a save.
     */
    private static final int MAX_ENTRIES = 200;

    /** Looks for the most recent comparable run, stores this one, and returns a delta summary. */
    static String compareAndStore(String world, String dim, int x, int y, int z, int entities,
                                   long dayTime, double avgFps, double low1, double low01,
                                   double cv, String grade) {
        List<Entry> all = load();
        // Most recent run of the same world+dim within ~8 blocks.
        Entry prev = null;
        // Entries are appended in run order, so scanning from the end finds the latest match
        // first. A match means the same world and dimension and every axis within 8 blocks. The
        // scan runs before the current run is added, so it can never match itself.
        for (int i = all.size() - 1; i >= 0; i--) {
            Entry e = all.get(i);
            if (e.world.equals(world) && e.dim.equals(dim)
                    && Math.abs(e.x - x) <= 8 && Math.abs(e.y - y) <= 8 && Math.abs(e.z - z) <= 8) {
                prev = e;
                break;
            }
        }

        Entry now = new Entry();
        now.time = System.currentTimeMillis();
        now.world = world;
        now.dim = dim;
        now.settings = OnixConfig.fingerprint();
        now.x = x; now.y = y; now.z = z;
        now.entities = entities;
        now.dayTime = dayTime;
        now.avgFps = avgFps;
        now.low1 = low1;
        now.low01 = low01;
        now.cv = cv;
        now.grade = grade;
        all.add(now);
        // With 201 entries, subList(1, 201) drops the oldest. It is copied into a new list so that
        // save does not serialize a view of the old one.
        if (all.size() > MAX_ENTRIES) {
            all = new ArrayList<>(all.subList(all.size() - MAX_ENTRIES, all.size()));
        }
        save(all);

        if (prev == null) {
            return "§8(first run at this spot — run again after changing settings to compare)";
        }
        StringBuilder sb = new StringBuilder();
        // A change of zero or more is shown in §a and a drop in §c. For example, 100 to 90 avg FPS
        // prints -10%.
        sb.append(String.format("§7vs last run here:  avg §%s%+.0f%%§7   1%% lows §%s%+.0f%%",
                pct(prev.avgFps, avgFps) >= 0 ? "a" : "c", pct(prev.avgFps, avgFps),
                pct(prev.low1, low1) >= 0 ? "a" : "c", pct(prev.low1, low1)));
        // Were the two runs even comparable?
        sb.append('\n').append(now.settings.equals(prev.settings)
                ? "§8settings unchanged since last run"
                : "§7settings CHANGED since last run (that's what you're measuring)");
        // A zero previous count gives 1.0, so no warning appears. 30 entities against 10 gives 3.0
        // and triggers the warning.
        double entRatio = prev.entities > 0 ? (double) entities / prev.entities : 1.0;
        long dayDelta = Math.abs(dayTime - prev.dayTime);
        if (entRatio > 2.0 || entRatio < 0.5) {
            sb.append("\n§e⚠ entity count differs ").append(String.format("%.1fx", entRatio))
                    .append(" — comparison unreliable");
        }
        // Measures the shorter way round a 24000-tick day. For 23000 against 1000 the delta is
        // 22000, the minimum is 2000, and no warning is shown.
        if (Math.min(dayDelta, 24000 - dayDelta) > 3000) {
            sb.append("\n§e⚠ time of day differs — lighting load may not match");
        }
        return sb.toString();
    }

    private static double pct(double from, double to) {
        // A non-positive baseline yields 0 instead of dividing by zero.
        return from > 0 ? ((to - from) / from) * 100.0 : 0;
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("onyx-benchmarks.json");
    }

    private static List<Entry> load() {
        try {
            Path f = file();
            if (!Files.exists(f)) return new ArrayList<>();
            // Gson yields null for an empty file, which falls back to an empty list.
            List<Entry> list = GSON.fromJson(Files.readString(f), new TypeToken<List<Entry>>() {}.getType());
            return list != null ? list : new ArrayList<>();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    private static void save(List<Entry> all) {
        try {
            Files.writeString(file(), GSON.toJson(all));
        } catch (Exception ignored) {
        }
    }

    private BenchmarkHistory() {
    }
}
