/*
 * Drives Lag Detective with scripted stalls. A stall after the warm-up is recorded with a cause,
 * listed newest first by /onyx lag-detector and shown as a Lag line on F3. testAttribution passes
 * numbers straight to the classifier, which fixes which cause wins.
 */
package com.brivono.onix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 7: Lag Detective, its causes, the report and the F3 lag lines. */
class LagDetectiveTest {
    private final Minecraft mc = Minecraft.getInstance();

    @AfterEach
    void leave() throws Exception {
        Session.leave(mc);
    }

    private List<String> chat() {
        return mc.gui.getChat().messages();
    }

    @Test
    void slowFramesAfterTheWarmUpAreRecordedListedNewestFirstAndShownOnF3() throws Exception {
        Main.command(mc, "join lag");
        Main.command(mc, "/onyx lag-detector");
        assertEquals("§7No lag events recorded this session. Smooth sailing.", chat().get(chat().size() - 1));
        Main.command(mc, "f3");
        // run 15.3 advances past the warm-up, so the following stall is recorded.
        Main.command(mc, "run 15.3");
        Main.command(mc, "stall 300");
        Main.command(mc, "frames 60");
        // 300 cows in rows of 20 make the next stall count as an entity crowd.
        for (int i = 0; i < 300; i++) Main.command(mc, "spawn cow " + (i % 20) + " 64 " + (5 + i / 20));
        Main.command(mc, "run 2");
        Main.command(mc, "stall 300");
        Main.command(mc, "frames 2");

        List<LagDetective.Event> events = LagDetective.recentEvents();
        assertEquals(List.of("external", "entity crowd"), events.stream().map(e -> e.cause).toList());
        Main.command(mc, "/onyx lag-detector");
        List<String> report = chat().subList(chat().size() - 3, chat().size());
        assertTrue(report.get(0).contains("Last 2 lag event(s), newest first"));
        assertTrue(report.get(1).contains("entity crowd") && report.get(2).contains("external"), report.toString());
        assertTrue(String.join("|", mc.gameRenderer.lastGui().ops().stream().map(op -> String.valueOf(op.text())).toList())
                .contains("Lag |entity crowd"));

        // With lagDetective off a further stall adds nothing, and the count stays at 2.
        Session.config(mc, "lagDetective=false");
        Main.command(mc, "run 2.1");
        Main.command(mc, "stall 300");
        Main.command(mc, "frames 2");
        assertEquals(2, LagDetective.recentEvents().size());
    }

    @Test
    void theFirstMatchingCauseWinsInTheClassifiersOrder() {
        Main.command(mc, "join causes");
        // The same stall of 200 changes cause as the other inputs drop: with 120 as the second
        // input it is a GC pause, at 0 chunk rebuilds while the fourth is 60, particles once that
        // is 0 too, and small values everywhere fall through to external.
        assertEquals("GC pause", LagDetective.testAttribution(mc, 200, 120, 5000, 60).cause);
        assertEquals("chunk rebuilds", LagDetective.testAttribution(mc, 200, 0, 5000, 60).cause);
        assertEquals("particles", LagDetective.testAttribution(mc, 200, 0, 5000, 0).cause);
        assertEquals("external", LagDetective.testAttribution(mc, 200, 10, 400, 8).cause);
    }
}
