package com.brivono.onix.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;

/**
 * One-button smoothness benchmark. After a 3-second countdown the run has two phases:
 *
 *   phase 1 - HOLD   (10s): the camera is untouched, measuring the player's own viewpoint.
 *   phase 2 - ORBIT  (15s): the camera turns exactly 360 degrees.
 *
 * Frame statistics are reset when the countdown ends, so the reported averages and lows
 * cover both phases. The run aborts if a screen opens, the player takes damage or the
 * world goes away.
 *
 * Every result (averages, lows, variance, grade) is stored per location and diffed against
 * the previous run there, so toggling a setting and re-running compares the change.
 */
public final class OnyxBenchmark {

    private enum Phase { IDLE, COUNTDOWN, HOLD, ORBIT }

    /**
     * Each phase runs from its own phaseStart, which is reset from System.nanoTime() at every
     * transition, so a late frame does not shorten the next phase.
     */
    private static final long COUNTDOWN_NANOS = 3_000_000_000L;
    private static final long HOLD_NANOS = 10_000_000_000L;
    private static final long ORBIT_NANOS = 15_000_000_000L;

    private static Phase phase = Phase.IDLE;
    private static long phaseStart;
    private static float startYaw;
    private static float startPitch;
    private static int startEntities;
    private static long startDayTime;
    private static String worldKey;
    private static String dimension;
    private static int posX, posY, posZ;

    /** Frame-time statistics of the most recent run, as returned by CullingState.frameStats(). */
    public static double[] lastResults;
    /** Yaw drift after the orbit, in degrees. */
    public static float lastYawError = Float.NaN;

    public static boolean running() {
        return phase != Phase.IDLE;
    }

    public static void start(Minecraft mc) {
        if (phase != Phase.IDLE) {
            say(mc, "§eA benchmark is already running.");
            return;
        }
        if (mc.player == null || mc.level == null) {
            say(mc, "§eJoin a world first.");
            return;
        }
        // The start view is kept so that abort can put the camera back.
        startYaw = mc.player.getYRot();
        startPitch = mc.player.getXRot();
        startEntities = mc.level.getEntityCount();
        startDayTime = mc.level.getDefaultClockTime() % 24000L;
        dimension = mc.level.dimension().identifier().toString();

        IntegratedServer server = mc.getSingleplayerServer();
        // Only the hash goes into worldKey, so two different level names or addresses with the
        // same hashCode share one history key.
        String rawKey = server != null
            ? server.getWorldData().getLevelName()
            : mc.getCurrentServer() != null ? mc.getCurrentServer().ip : "unknown";
        worldKey = Integer.toHexString(rawKey.hashCode());
        posX = mc.player.blockPosition().getX();
        posY = mc.player.blockPosition().getY();
        posZ = mc.player.blockPosition().getZ();

        // From here on onFrame drives the run, so it must be called every frame.
        phase = Phase.COUNTDOWN;
        phaseStart = System.nanoTime();
    }

    /** Advances the running benchmark; called once per frame. */
    public static void onFrame(Minecraft mc) {
        if (phase == Phase.IDLE) return;
        if (mc.player == null || mc.level == null) {
            abort(mc, "world changed");
            return;
        }
        if (mc.gui.screen() != null) {
            abort(mc, "a screen was opened");
            return;
        }
        // taking damage would disturb the measurement
        if (mc.player.hurtTime > 0) {
            abort(mc, "you took damage");
            return;
        }

        long elapsed = System.nanoTime() - phaseStart;
        switch (phase) {
            case COUNTDOWN -> {
                // Integer division truncates, so the countdown shows 3 for the first second, then
                // 2, then 1. Past the end the result can be 0, and Math.max keeps the shown value
                // at 1 or more.
                long left = (COUNTDOWN_NANOS - elapsed) / 1_000_000_000L + 1L;
                bar(mc, "§bOnyx Benchmark §7— starting in §f" + Math.max(1L, left) + "§7… (don't touch anything)");
                if (elapsed >= COUNTDOWN_NANOS) {
                    // Stats reset here, so countdown frames never count and the averages cover
                    // both HOLD and ORBIT.
                    CullingState.resetFrameStats();
                    phase = Phase.HOLD;
                    phaseStart = System.nanoTime();
                }
            }
            case HOLD -> {
                // For example, 5s in gives 50%. The last frame can show slightly over 100 before
                // the switch to ORBIT.
                bar(mc, "§bOnyx Benchmark §7— measuring your view §f" + (elapsed * 100 / HOLD_NANOS) + "%");
                if (elapsed >= HOLD_NANOS) {
                    phase = Phase.ORBIT;
                    phaseStart = System.nanoTime();
                }
            }
            case ORBIT -> {
                // Turn exactly 360 degrees over the orbit phase
                float t = Math.min(1.0F, elapsed / (float) ORBIT_NANOS);
                mc.player.setYRot(startYaw + 360.0F * t);
                bar(mc, "§bOnyx Benchmark §7— orbiting §f" + (int) (t * 100.0F) + "%");
                if (elapsed >= ORBIT_NANOS) finish(mc);
            }
            default -> { /* IDLE handled above */ }
        }
    }

    private static void abort(Minecraft mc, String why) {
        // The phase is cleared even without a player, so onFrame stops. The message is only sent
        // when a player exists.
        phase = Phase.IDLE;
        if (mc.player != null) {
            // Put the camera back where the run started
            mc.player.setYRot(startYaw);
            mc.player.setXRot(startPitch);
            say(mc, "§eBenchmark aborted (" + why + "). Nothing was recorded.");
        }
    }

    private static void finish(Minecraft mc) {
        // Exactly one revolution: wrap modulo 360 to measure drift from the start yaw
        mc.player.setYRot(startYaw + 360.0F);
        // This folds the yaw difference into [0, 360), then the next line takes the shorter way
        // round, giving [0, 180]. For example, 359.5 becomes 0.5 and -1 becomes 1.
        lastYawError = Math.abs((((mc.player.getYRot() - startYaw) % 360.0F) + 360.0F) % 360.0F);
        if (lastYawError > 180.0F) lastYawError = 360.0F - lastYawError;

        phase = Phase.IDLE;

        double[] ft = CullingState.frameStats(); // frame times in ms; [2] and [3] are the 1% and 0.1% lows
        lastResults = ft;
        // Frame times are in ms, so 16.67 ms gives 60 FPS. A zero entry reports 0 instead of
        // dividing by zero.
        double fps = ft[0] > 0.0 ? 1000.0 / ft[0] : 0.0;
        double low1 = ft[2] > 0.0 ? 1000.0 / ft[2] : 0.0;
        double low01 = ft[3] > 0.0 ? 1000.0 / ft[3] : 0.0;
        double variance = ft[0] > 0.0
            ? Math.sqrt(Math.max(0.0, ft[1] - ft[0]) * Math.max(0.0, ft[3] - ft[0])) / ft[0] * 100.0
            : 0.0;
        // Both ratios must reach a tier. For example, fps 100, 1% low 50 and 0.1% low 25 give 0.50
        // and 0.25, which is an A and not an A+. Math.max(1.0, fps) avoids dividing by zero.
        String grade = grade(low1 / Math.max(1.0, fps), low01 / Math.max(1.0, fps));

        say(mc, "§bOnyx Benchmark");
        say(mc, String.format("§7Avg FPS §f%.0f   §71%% lows §f%.0f   §70.1%% lows §f%.0f", fps, low1, low01));
        say(mc, String.format("§7Variance §f%.0f%%   §7Smoothness grade §b%s", variance, grade));
        String diff = BenchmarkHistory.compareAndStore(
            worldKey, dimension, posX, posY, posZ,
            startEntities, startDayTime,
            fps, low1, low01, variance, grade);
        // A null diff prints nothing. Otherwise each line goes out as its own chat message.
        if (diff != null) {
            for (String line : diff.split("\n")) say(mc, line);
        }
    }

    /** Letter grade from the 1%-low and 0.1%-low FPS, both as fractions of average FPS. */
    private static String grade(double p1, double p01) {
        if (p1 >= 0.55 && p01 >= 0.30) return "A+";
        if (p1 >= 0.45 && p01 >= 0.22) return "A";
        if (p1 >= 0.38 && p01 >= 0.15) return "A-";
        if (p1 >= 0.30 && p01 >= 0.10) return "B";
        if (p1 >= 0.22 && p01 >= 0.06) return "C";
        return "D";
    }

    private static void say(Minecraft mc, String line) {
        if (mc.player != null) mc.player.sendSystemMessage(Component.literal(line));
    }

    private static void bar(Minecraft mc, String line) {
        if (mc.player != null) mc.player.sendOverlayMessage(Component.literal(line));
    }

    private OnyxBenchmark() {
    }
}
