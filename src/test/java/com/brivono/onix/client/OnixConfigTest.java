/*
 * Tests the config file and per-world state through the launched client. On first load the file is
 * written with defaults. A file under the older name is moved to the current one. Joining and
 * leaving resets culling state. /onyx reload re-reads edited values with clamping and empties the
 * verdict caches. After each test, both file names are deleted, the distances are set back and a
 * fresh load recreates the defaults before the client disconnects.
 */
package com.brivono.onix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivono.onix.client.terrain.TerrainMultidraw;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 2 and 3: the config written, migrated and loaded; join and leave; /onyx reload. */
class OnixConfigTest {
    private final Path dir = FabricLoader.getInstance().getConfigDir();
    private final Minecraft mc = Minecraft.getInstance();

    @AfterEach
    void defaults() throws Exception {
        Files.deleteIfExists(dir.resolve("onyx.properties"));
        Files.deleteIfExists(dir.resolve("onix.properties"));
        OnixConfig.setDistances(6.0, 96.0);
        OnixConfig.load();
        mc.disconnect();
    }

    private List<String> chat() {
        // Chat lines, with the newest last, as the assertions read them.
        return mc.gui.getChat().messages();
    }

    @Test
    void firstStartWritesTheFileAndAnOlderNameIsMoved() throws Exception {
        Files.deleteIfExists(dir.resolve("onyx.properties"));
        OnixConfig.load();
        assertTrue(Files.readString(dir.resolve("onyx.properties")).contains("entityOcclusionCulling=true"));

        Files.delete(dir.resolve("onyx.properties"));
        // Only the older name exists at this point. load moves it, keeps its content byte for byte
        // including the trailing newline, and reads the value 10 from it.
        Files.writeString(dir.resolve("onix.properties"), "occlusionMinDistance=10\n");
        OnixConfig.load();
        assertFalse(Files.exists(dir.resolve("onix.properties")));
        assertEquals("occlusionMinDistance=10\n", Files.readString(dir.resolve("onyx.properties")));
        assertEquals(10.0, OnixConfig.minDistRaw);
    }

    @Test
    void joinAndLeaveResetTheWorldStateAndHideTheOverlay() {
        Main.command(mc, "join first");
        // Two frames are enough for the culling state to become ready.
        Main.command(mc, "frames 2");
        assertTrue(CullingState.frameReady);
        mc.debugEntries.setOverlayVisible(true);
        // Leaving clears frameReady, hides the debug overlay and sets the instant FPS reading to
        // -1. Joining another world starts out not ready until a frame runs.
        Main.command(mc, "leave");
        assertFalse(CullingState.frameReady);
        assertFalse(mc.debugEntries.isOverlayVisible());
        assertEquals(-1, F3Stats.instantFps());
        Main.command(mc, "join second");
        assertFalse(CullingState.frameReady);
    }

    @Test
    void reloadReadsEditedValuesClampedAndDropsVerdicts() throws Exception {
        Main.command(mc, "join reload");
        // Each value is out of range or malformed on purpose. Both distances end at 64 (100 comes
        // down, 8 goes up), so the squared maximum is 64 * 64 = 4096. A margin of -1 becomes 0.
        // 20000 µs is capped at 10000 µs, which is 10,000,000 ns. 32.9 is truncated to 32. "yes"
        // does not count as true. The blacklist is trimmed, its blank entry dropped and its
        // repeated zombie collapsed into a set of two.
        Files.writeString(dir.resolve("onyx.properties"), String.join("\n",
                "occlusionMinDistance=100", "occlusionMaxDistance=8", "occlusionBoxMargin=-1",
                "occlusionBudgetMicros=20000", "uploadPacingBudget=32.9", "hiddenResultCaching=yes",
                "entityBlacklist= minecraft:zombie, ,minecraft:cow,minecraft:zombie", "vkSubmitDepth=4", ""));
        // Seeds two verdict caches and records the submission epoch, to show that reload empties
        // both caches and advances the epoch by exactly one.
        CullingState.HIDDEN_ENTITY_VERSION.put(7L, 1L);
        CullingState.VISIBLE_BE_VERSION.put(8L, 1L);
        long epoch = TerrainMultidraw.submissionEpoch;

        Main.command(mc, "/onyx reload");

        assertEquals("Onyx config reloaded.", chat().get(chat().size() - 1));
        assertEquals(64.0, OnixConfig.minDistRaw);
        assertEquals(64.0, OnixConfig.maxDistRaw);
        assertEquals(4096.0, OnixConfig.maxDistSq);
        assertEquals(0.0, OnixConfig.boxMargin);
        assertEquals(10_000_000L, OnixConfig.budgetNanos);
        assertEquals(32, OnixConfig.uploadPacingBudget);
        assertFalse(OnixConfig.hiddenResultCaching);
        assertEquals(Set.of("minecraft:zombie", "minecraft:cow"), OnixConfig.entityBlacklist);
        assertEquals(4, OnixConfig.vkSubmitDepth);
        assertTrue(CullingState.HIDDEN_ENTITY_VERSION.isEmpty());
        assertTrue(CullingState.VISIBLE_BE_VERSION.isEmpty());
        assertEquals(epoch + 1, TerrainMultidraw.submissionEpoch);
    }

    @Test
    void aMistypedSubcommandAnswersTheDispatcherError() {
        Main.command(mc, "join typo");
        Main.command(mc, "/onyx relod");
        // The position counts from after the slash. "onyx " is five characters, so the error
        // points at the start of the unknown word. The correct command right after still works.
        assertTrue(chat().get(chat().size() - 1).startsWith("Unknown or incomplete command at position 5: onyx <--[HERE]"));
        Main.command(mc, "/onyx reload");
        assertEquals("Onyx config reloaded.", chat().get(chat().size() - 1));
    }
}
