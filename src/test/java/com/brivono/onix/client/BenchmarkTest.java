/*
 * Drives /onyx benchmark through Main.command scripts: it joins a world, places the player, starts
 * a run, advances frames or time, and then reads the overlay, the chat and the
 * onyx-benchmarks.json history. clean runs before and after each test, so every test starts
 * disconnected, one frame on, with no history file. The last test reaches the private grade method
 * by reflection and calls BenchmarkHistory.compareAndStore directly, so grading and comparison are
 * checked without a live run.
 */
package com.brivono.onix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 8: /onyx benchmark, its aborts, grades and the history of runs. */
class BenchmarkTest {
    private final Minecraft mc = Minecraft.getInstance();
    private final Path history = FabricLoader.getInstance().getConfigDir().resolve("onyx-benchmarks.json");

    @BeforeEach
    @AfterEach
    void clean() throws Exception {
        mc.disconnect();
        Main.command(mc, "frames 1");
        Files.deleteIfExists(history);
    }

    private String lastChat() {
        List<String> chat = mc.gui.getChat().messages();
        // Expects at least one chat message; with an empty chat, get(-1) would throw
        // IndexOutOfBoundsException.
        return chat.get(chat.size() - 1);
    }

    @Test
    void aRunCountsDownHoldsOrbitsAndReportsItsResultsOnce() throws Exception {
        Main.command(mc, "join bench");
        Main.command(mc, "tp 0.5 64 0.5 30 0");
        Main.command(mc, "/onyx benchmark");
        Main.command(mc, "frames 2");
        // After two frames the countdown shows 3 in the overlay, with its colour code.
        assertTrue(mc.gui.overlayMessage().getString().contains("starting in §f3"));
        Main.command(mc, "/onyx benchmark");
        assertEquals("§eA benchmark is already running.", lastChat());
        // run 28.2 advances past the whole countdown and orbit; afterwards the run has ended and
        // the last four chat lines hold the results.
        Main.command(mc, "run 28.2");

        assertFalse(OnyxBenchmark.running());
        List<String> chat = mc.gui.getChat().messages();
        String results = String.join("\n", chat.subList(chat.size() - 4, chat.size()));
        assertTrue(results.startsWith("§bOnyx Benchmark\n§7Avg FPS §f"), results);
        assertTrue(results.contains("Smoothness grade §b") && results.endsWith("(first run at this spot — run again after changing settings to compare)"));
        // A yaw error within 0.01 of zero shows that the camera ended at the yaw it started with.
        assertEquals(0.0F, OnyxBenchmark.lastYawError, 0.01F);
        // The history stores a world as the hex of its name's hashCode, not as the name itself.
        assertTrue(Files.readString(history).contains("\"world\":\"" + Integer.toHexString("bench".hashCode()) + "\""));
    }

    @Test
    void damageAScreenOrLeavingAbortsWithTheCameraPutBackAndNothingRecorded() {
        Main.command(mc, "/onyx benchmark");
        // Outside a world the command starts no run.
        assertFalse(OnyxBenchmark.running());
        Main.command(mc, "join aborts");
        for (String cause : List.of("hurt", "screen open", "leave")) {
            Main.command(mc, "tp 0.5 64 0.5 30 10");
            Main.command(mc, "/onyx benchmark");
            Main.command(mc, "frames 2");
            // The yaw is turned to 200 during the run, so the abort has to put it back to the
            // starting 30.
            mc.player.setYRot(200);
            Main.command(mc, cause);
            Main.command(mc, "frames 1");
            assertFalse(OnyxBenchmark.running());
            // After leave there is no player, so the yaw and chat checks apply only to the hurt
            // and screen-open causes.
            if (mc.player != null) {
                assertEquals(30.0F, mc.player.getYRot());
                assertTrue(lastChat().startsWith("§eBenchmark aborted (") && lastChat().endsWith("). Nothing was recorded."));
            }
            // The screen is closed and frames advance until hurtTime runs out, so the next cause
            // starts its run from a calm state.
            Main.command(mc, "screen close");
            while (mc.player != null && mc.player.hurtTime > 0) Main.command(mc, "frames 1");
        }
        assertFalse(Files.exists(history));
    }

    @Test
    void gradesNeedBothLowsAndTheHistoryComparesTheLatestRunNearbyKeepingTheNewest200() throws Exception {
        // grade is private and static, so it is invoked with a null receiver; for example (0.21,
        // 0.50) gives D while (0.55, 0.30) gives A+.
        Method grade = OnyxBenchmark.class.getDeclaredMethod("grade", double.class, double.class);
        grade.setAccessible(true);
        assertEquals("A+", grade.invoke(null, 0.55, 0.30));
        assertEquals("A", grade.invoke(null, 0.60, 0.25));
        assertEquals("B", grade.invoke(null, 0.90, 0.10));
        assertEquals("D", grade.invoke(null, 0.21, 0.50));

        // The first run in world w stores a baseline; a run in another dimension at the same
        // coordinates is also a first run.
        String first = BenchmarkHistory.compareAndStore("w", "overworld", 0, 64, 0, 10, 1000, 100, 50, 25, 5, "A");
        assertTrue(first.contains("first run at this spot"));
        assertTrue(BenchmarkHistory.compareAndStore("w", "nether", 0, 64, 0, 10, 1000, 100, 50, 25, 5, "A").contains("first run"));
        // A move of 8 on every axis still counts as the same spot: avg 100 to 80 is -20%, and 1%
        // lows 50 to 50 is +0%.
        String same = BenchmarkHistory.compareAndStore("w", "overworld", 8, 56, -8, 10, 23000, 80, 50, 25, 5, "A");
        assertEquals("§7vs last run here:  avg §c-20%§7   1% lows §a+0%\n§8settings unchanged since last run", same);
        // A spot 9 higher is no longer the same spot, so the run counts as a first run.
        String warned = BenchmarkHistory.compareAndStore("w", "overworld", 0, 73, 0, 25, 8000, 80, 50, 25, 5, "A");
        assertTrue(warned.contains("first run"));
        warned = BenchmarkHistory.compareAndStore("w", "overworld", 0, 64, 1, 25, 8000, 80, 50, 25, 5, "A");
        // This run is compared with the one at the origin: 25 entities against 10 gives 2.5x, and
        // time 8000 against 1000 is flagged.
        assertTrue(warned.contains("entity count differs 2.5x") && warned.contains("time of day differs"), warned);
        // Changing one setting and reloading OnixConfig makes the next comparison report the
        // change; Session.write() and a reload at the end restore the settings.
        Session.write("fastExtract=false");
        OnixConfig.load();
        assertTrue(BenchmarkHistory.compareAndStore("w", "overworld", 0, 64, 1, 25, 8000, 80, 50, 25, 5, "A")
                .contains("settings CHANGED"));

        // Two hundred filler runs in other worlds push the history past its cap. Only the newest
        // 200 are kept, so x0 is dropped, and the older runs of w go too, which makes the origin
        // run a first run again.
        for (int i = 0; i < 200; i++) BenchmarkHistory.compareAndStore("x" + i, "overworld", 0, 0, 0, 0, 0, 1, 1, 1, 0, "D");
        assertTrue(BenchmarkHistory.compareAndStore("w", "overworld", 0, 64, 0, 10, 1000, 100, 50, 25, 5, "A").contains("first run"));
        String kept = Files.readString(history);
        assertFalse(kept.contains("\"world\":\"x0\""));
        // Splitting on the world key gives one more piece than there are keys, hence the minus
        // one.
        assertEquals(200, kept.split("\"world\"").length - 1);
        Session.write();
        OnixConfig.load();
    }
}
