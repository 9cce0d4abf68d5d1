package com.brivono.onix.client.mixin;

import com.brivono.onix.client.CullingState;
import com.brivono.onix.client.F3Stats;
import com.brivono.onix.client.LagDetective;
import com.brivono.onix.client.OnixConfig;
import com.brivono.onix.client.OnyxBenchmark;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.gui.components.debug.DebugScreenEntryStatus;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A minimal F3 debug screen: performance, location and target sections stacked in one panel, replacing
 * vanilla's debug screen while {@code minimalF3} is on.
 *
 * <p>Compat: {@code require = 0} — if the target is missing, vanilla's debug screen renders untouched.
 */
@Mixin(DebugScreenOverlay.class)
public abstract class DebugScreenOverlayMixin {

    // Palette.
    private static final int LABEL  = 0xFFB0B0B0;  // labels
    private static final int SEP    = 0xFF7A7A7A;  // secondary text and separators
    private static final int X_COL  = 0xFFFF6B6B;  // X coordinate; also the "bad" band
    private static final int Y_COL  = 0xFF7CE97C;  // Y coordinate; also the "good" band
    private static final int Z_COL  = 0xFF6BA8FF;  // Z coordinate
    private static final int AMBER  = 0xFFFFC960;  // the "warn" band
    private static final int CYAN   = 0xFF66D9D9;  // GPU/CPU and biome values
    private static final int WHITE  = 0xFFF0F0F0;  // memory values
    // Panel layout.
    private static final int LINE_H = 11;
    private static final int GAP_H  = 5;
    private static final int PAD_X  = 5;
    private static final int PAD_TOP = 6;
    private static final int PAD_BOT = 5;
    private static final int ORIGIN = 8;

    @Unique private static boolean onix$gpuMeterActive; // we currently hold the GPU_UTILIZATION status override

    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true, require = 0)
    private void onix$overlay(GuiGraphicsExtractor g, CallbackInfo ci) {
        // These frame hooks run before any early return, so they are called every frame whatever
        // the config or panel state.
        F3Stats.onFrame();
        // Sample every frame so the trackers are ready as soon as the panel is opened.
        OnyxBenchmark.onFrame(Minecraft.getInstance());
        LagDetective.onFrame(Minecraft.getInstance());
        Minecraft mc = Minecraft.getInstance();

        // Off: leave vanilla's debug screen completely untouched, and stop our GPU % from running.
        if (!OnixConfig.minimalF3) { onix$manageGpuMeter(mc, false); return; }

        DebugScreenOverlay self = (DebugScreenOverlay) (Object) this;
        boolean shown = self.showDebugScreen();
        onix$manageGpuMeter(mc, shown); // GPU % runs only while the panel is up
        if (!shown) return;

        // Cancelling here draws nothing at all, neither vanilla's screen nor the panel, until both
        // player and level exist.
        if (mc.player == null || mc.level == null) { ci.cancel(); return; }
        Font font = mc.font;

        // One panel, one shared x-column: performance, location, then target, separated by gaps.
        List<Line> lines = new ArrayList<>(16);
        onix$buildPerformance(mc, lines);
        // A null entry is a gap marker: it takes GAP_H instead of LINE_H and draws a faint rule.
        lines.add(null);
        onix$buildLocation(mc, lines);
        lines.add(null);
        onix$buildTarget(mc, lines);

        int totalH = 0;
        // Example: 10 text lines and 2 gaps give 10*11 + 2*5 = 120 px.
        for (Line ln : lines) totalH += (ln == null ? GAP_H : LINE_H);
        int maxW = onix$fixedPanelWidth(font);

        // Backdrop, then the content.
        int y1 = PAD_TOP - 4;
        // With 120 px of content the backdrop spans y = 2 to 8 + 120 + 5 - 2 = 131.
        int y2 = ORIGIN + totalH + PAD_BOT - 2;
        onix$drawPanel(g, 3, y1, ORIGIN + maxW + PAD_X, y2);

        int y = ORIGIN;
        for (Line ln : lines) {
            if (ln == null) {
                // GAP_H / 2 is 2 by integer division, so the rule sits 2 px into the 5 px gap.
                int sepY = y + GAP_H / 2;
                g.fill(ORIGIN + 1, sepY, ORIGIN + maxW - 1, sepY + 1, 0x1666D9D9); // faint inner rule
                y += GAP_H;
                continue;
            }
            ln.draw(g, font, ORIGIN, y);
            y += LINE_H;
        }
        // Cancel only after drawing, so vanilla's debug screen is skipped for this frame.
        ci.cancel();
    }

    /** The panel background: a vertical gradient with a 1-px rim, corners inset by one pixel. */
    private void onix$drawPanel(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2) {
        int top = 0xD41C2433, bottom = 0xD4090B10;
        int rim = 0x3ACAD8E2;
        // The top and bottom rows are inset one pixel at each end, leaving the four corner pixels
        // empty.
        g.fillGradient(x1 + 1, y1,     x2 - 1, y1 + 1, top,    top);
        g.fillGradient(x1,     y1 + 1, x2,     y2 - 1, top,    bottom);
        g.fillGradient(x1 + 1, y2 - 1, x2 - 1, y2,     bottom, bottom);
        g.fill(x1 + 1, y1,         x2 - 1, y1 + 1, rim);
        g.fill(x1 + 1, y2 - 1,     x2 - 1, y2,     rim);
        g.fill(x1,     y1 + 1,     x1 + 1, y2 - 1, rim);
        g.fill(x2 - 1, y1 + 1,     x2,     y2 - 1, rim);
    }

    /** A single panel width fixed at the widest set of lines we emit, so the panel never grows or shrinks
     *  between frames. */
    private int onix$fixedPanelWidth(Font font) {
        // Sample strings at their widest expected values. Only the lag lines are truncated to this
        // width.
        int w = font.width("XYZ -123456.7 / 999.9 / -123456.7");
        w = Math.max(w, font.width("Mem 65535/65535 MB 100%"));
        w = Math.max(w, font.width("FPS 9999  avg 9999 (10m)"));
        w = Math.max(w, font.width("Lows 1% 9999   0.1% 9999"));
        w = Math.max(w, font.width("Frame time 99.99ms  avg 99.99ms"));
        return w;
    }

    /**
     * Ties the vanilla GPU utilization debug entry to the panel + config: shown in the overlay only while the
     * F3 panel is open <em>and</em> GPU% is enabled, set to never otherwise. {@link #onix$gpuMeterActive}
     * records the last applied state so the status is only changed on transitions.
     */
    private void onix$manageGpuMeter(Minecraft mc, boolean shown) {
        boolean want = shown && OnixConfig.f3GpuMeter;
        // The status is written only on a change of state, not every frame.
        if (want == onix$gpuMeterActive) return;
        try {
            mc.debugEntries.setStatus(DebugScreenEntries.GPU_UTILIZATION,
                    want ? DebugScreenEntryStatus.IN_OVERLAY : DebugScreenEntryStatus.NEVER);
            onix$gpuMeterActive = want;
        } catch (Throwable ignored) { onix$gpuMeterActive = want; }
    }

    // --- Lows cache (recomputed ~2x/sec, not every frame) ---
    @Unique private int onix$low1Cache = -1, onix$low01Cache = -1;
    @Unique private long onix$lowsNextNanos;

    private void onix$buildPerformance(Minecraft mc, List<Line> lines) {
        // FPS with a windowed average, plus the matching frame time.
        int instant = F3Stats.instantFps();
        // A negative instant value means no sample yet, so vanilla's FPS counter is used.
        int fps = instant >= 0 ? instant : mc.getFps();
        Line fpsLine = new Line().add("FPS ", LABEL).add(String.valueOf(fps), onix$fpsColor(fps));
        double avg = F3Stats.averageFps();
        if (avg >= 0) fpsLine.add("  avg " + Math.round(avg) + " (" + F3Stats.windowLabel() + ")", SEP);
        lines.add(fpsLine);
        // The check on instant guards the division. Example: 60 FPS gives 16.67ms.
        if (instant > 0) {
            Line ft = new Line().add("Frame time ", LABEL)
                    .add(String.format("%.2fms", 1000.0 / instant), onix$fpsColor(instant));
            if (avg > 0) ft.add(String.format("  avg %.2fms", 1000.0 / avg), SEP);
            lines.add(ft);
        }
        // Low 1% / 0.1% from the recent frame-time stats, as FPS = 1000/ms.
        long now = System.nanoTime();
        // Recomputed at most once per 500 ms; between refreshes the cached values are shown.
        if (now >= onix$lowsNextNanos) {
            onix$lowsNextNanos = now + 500_000_000L;
            double[] ft = CullingState.frameStats();
            // Example: a 1% low of 25 ms gives 40 FPS; the cast truncates, so 30 ms gives 33.
            onix$low1Cache = ft[2] > 0 ? (int) (1000.0 / ft[2]) : -1;   // ft[2] = 1% low frame ms
            onix$low01Cache = ft[3] > 0 ? (int) (1000.0 / ft[3]) : -1;   // ft[3] = 0.1% low frame ms
        }
        if (onix$low1Cache > 0) {
            Line lows = new Line()
                    .add("Lows ", LABEL)
                    .add("1% ", SEP).add(String.valueOf(onix$low1Cache), onix$fpsColor(onix$low1Cache));
            if (onix$low01Cache > 0) lows.add("   0.1% ", SEP).add(String.valueOf(onix$low01Cache), onix$fpsColor(onix$low01Cache));
            lines.add(lows);
        }
        // TPS + tick ms — only for the integrated server.
        IntegratedServer server = mc.getSingleplayerServer();
        if (server != null) {
            double mspt = server.getAverageTickTimeNanos() / 1_000_000.0;
            // Capped at 20. Example: 62.5 ms per tick gives 16.0, and 0 ms is treated as 20.
            double tps = mspt > 0 ? Math.min(20.0, 1000.0 / mspt) : 20.0;
            // 19 and above is green, 15 to 19 amber, below 15 red.
            int tpsColor = tps >= 19.0 ? Y_COL : tps >= 15.0 ? AMBER : X_COL;
            lines.add(new Line().add("TPS ", LABEL).add(String.format("%.1f", tps), tpsColor)
                    .add("  tick ", LABEL).add(String.format("%.1fms", mspt), SEP));
        }
        // GPU + CPU on one line; GPU shows "off" when the meter is disabled.
        double gpu = F3Stats.gpuDisplay(mc.getGpuUtilization());
        // NaN or negative readings show a dash; readings are capped at 100%.
        String gpuStr = !OnixConfig.f3GpuMeter ? "off"
                : (Double.isNaN(gpu) || gpu < 0) ? "\u2014" : String.format("%.0f%%", Math.min(100.0, gpu));
        double cpu = F3Stats.cpuLoad();
        String cpuStr = cpu >= 0 ? String.format("%.0f%%", cpu) : "--";
        lines.add(new Line()
                .add("GPU ", LABEL).add(gpuStr, CYAN)
                .add("   CPU ", LABEL).add(cpuStr, CYAN));
        Runtime rt = Runtime.getRuntime();
        // Integer division by 1024*1024 rounds down to whole MiB.
        long used = (rt.totalMemory() - rt.freeMemory()) / 1048576L;
        long max = rt.maxMemory() / 1048576L;
        // Example: 3000 of 4096 MB gives 73%, amber. The max > 0 check guards the division.
        int pct = max > 0 ? (int) (used * 100 / max) : 0;
        int memColor = pct < 60 ? Y_COL : pct < 85 ? AMBER : X_COL;
        lines.add(new Line().add("Mem ", LABEL).add(used + "/" + max + " MB", WHITE)
                .add("  " + pct + "%", memColor));
        // Lag-spike attribution lines (LagDetective), gated behind f3LagLine.
        if (OnixConfig.f3LagLine) {
            LagDetective.Event ev = LagDetective.current();
            if (ev != null) {
                Font font = mc.font;
                int maxW = onix$fixedPanelWidth(font); // clamp so a long cause never overflows the panel rim
                int col = ev.measured ? X_COL : AMBER;
                // An "external" cause overrides the measured or estimated color.
                if ("external".equals(ev.cause)) col = SEP;
                lines.add(new Line().add("Lag ", LABEL).add(onix$fit(font, ev.cause, maxW - font.width("Lag ")), col));
                lines.add(new Line().add("  ", LABEL).add(onix$fit(font, ev.shortDetail, maxW - font.width("  ")), SEP));
            }
        }
    }

    /** Truncate {@code s} with a trailing ellipsis so it fits {@code avail} px. */
    private static String onix$fit(Font font, String s, int avail) {
        if (font.width(s) <= avail) return s;
        while (s.length() > 1 && font.width(s + "\u2026") > avail) s = s.substring(0, s.length() - 1);
        return s + "\u2026";
    }

    private void onix$buildLocation(Minecraft mc, List<Line> lines) {
        LocalPlayer p = mc.player;
        lines.add(new Line().add("XYZ ", LABEL)
                .add(String.format("%.1f", p.getX()), X_COL).add(" / ", SEP)
                .add(String.format("%.1f", p.getY()), Y_COL).add(" / ", SEP)
                .add(String.format("%.1f", p.getZ()), Z_COL));
        BlockPos pos = p.blockPosition();
        Direction dir = p.getDirection();
        int dirCol = (dir == Direction.NORTH || dir == Direction.SOUTH) ? Z_COL : X_COL;
        // Example: "north" becomes "North".
        String facing = Character.toUpperCase(dir.getName().charAt(0)) + dir.getName().substring(1);
        String axis = switch (dir) {          // the axis the player is facing along
            case NORTH -> "-Z";
            case SOUTH -> "+Z";
            case EAST  -> "+X";
            case WEST  -> "-X";
            // Any non-horizontal direction gets no axis suffix.
            default    -> "";
        };
        Line fl = new Line().add("Facing ", LABEL).add(facing, dirCol);
        if (!axis.isEmpty()) fl.add("  " + axis, SEP);
        lines.add(fl);
        String biome;
        // Any failure in the biome lookup shows "?" instead.
        try {
            biome = mc.level.getBiome(pos).unwrapKey()
                    .map(k -> onix$pretty(k.identifier().getPath())).orElse("?");
        } catch (Throwable t) { biome = "?"; }
        lines.add(new Line().add("Biome ", LABEL).add(biome, CYAN));
    }

    private void onix$buildTarget(Minecraft mc, List<Line> lines) {
        // Loaded entity count of the client level.
        lines.add(new Line().add("Entities ", LABEL).add(String.valueOf(mc.level.getEntityCount()), AMBER));
    }

    private static int onix$fpsColor(int fps) {
        // 60 and above is green, 30 to 59 amber, below 30 red.
        return fps >= 60 ? Y_COL : fps >= 30 ? AMBER : X_COL;
    }

    private static String onix$pretty(String path) {
        String s = path.replace('_', ' ');
        // Example: "dark_forest" becomes "Dark forest"; only the first letter is capitalized.
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** A line of multi-colored text spans. */
    private static final class Line {
        /**
         * text and color are parallel arrays; only the first n entries are valid.
         */
        String[] text = new String[8];
        int[] color = new int[8];
        int n;
        Line add(String t, int c) {
            // Both arrays grow together by doubling when full, 8 to 16 spans.
            if (n == text.length) { text = Arrays.copyOf(text, n * 2); color = Arrays.copyOf(color, n * 2); }
            text[n] = t; color[n] = c; n++;
            return this;
        }
        int width(Font f) { int w = 0; for (int i = 0; i < n; i++) w += f.width(text[i]); return w; }
        /**
         * Draws the spans left to right from x. The panel calls this rather than reading the fields:
         * Mixin moves this class under a new name but leaves field reads in the merged code on the old one.
         */
        void draw(GuiGraphicsExtractor g, Font font, int x, int y) {
            for (int i = 0; i < n; i++) {
                g.text(font, text[i], x, y, color[i], false); // shadowless
                x += font.width(text[i]);
            }
        }
    }
}
