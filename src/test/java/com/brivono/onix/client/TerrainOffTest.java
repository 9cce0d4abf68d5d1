package com.brivono.onix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.brivono.onix.client.terrain.TerrainMultidraw;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

/** Job 14's latch: a first probe with Sodium installed turns multidraw off for good (a JVM of its own). */
class TerrainOffTest {
    private final Minecraft mc = Minecraft.getInstance();

    @Test
    void sodiumKeepsMultidrawOffWithItsReason() throws Exception {
        Path mod = Path.of("mods/sodium/fabric.mod.json");
        Files.createDirectories(mod.getParent());
        Files.writeString(mod, "{\"id\": \"sodium\"}");
        try {
            Main.command(mc, "join sodium");
            Main.command(mc, "set 0 64 5 stone");
            mc.runTick(true);
            mc.runTick(true);
        } finally {
            Files.delete(mod);
        }
        assertFalse(TerrainMultidraw.compactActive());
        assertEquals("terrain multidraw off: Sodium detected — it owns the terrain path"
                + " | compact vertices off (active on world join when eligible)", TerrainMultidraw.statusLine());
        Main.command(mc, "leave");
        Main.command(mc, "join again");
        Main.command(mc, "set 0 64 5 stone");
        mc.runTick(true);
        assertFalse(TerrainMultidraw.active());
        assertEquals("minecraft:pipeline/solid", RenderSystem.getDevice().frameStats().passes.get("Section layer SOLID").pipeline);
        mc.disconnect();
    }
}
