/*
 * Uses OnixCoreApi the way a shader-mod companion would, with a fake Iris fabric.mod.json under
 * mods/ so that Iris counts as present. probeState swaps TerrainMultidraw's private state enum by
 * reflection, so multidraw is probed again after a registration. uninstall unregisters everything
 * by passing null, deletes the fake Iris file, disconnects and resets the cached shader check, so
 * each test starts with no companion.
 */
package com.brivono.onix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivono.onix.client.terrain.TerrainMultidraw;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 17: a companion beside Iris, through OnixCoreApi as a companion's entrypoint calls it. */
class CompanionTest {
    private static final Identifier EFFECT = Identifier.fromNamespaceAndPath("companion", "post/outline");
    private final Minecraft mc = Minecraft.getInstance();
    private final Path iris = Path.of("mods/iris/fabric.mod.json");
    /**
     * Read by the lambdas registered in the first test, so flipping them between frames changes
     * the companion's answers without registering again.
     */
    private boolean suppress, throwing, pack;

    @AfterEach
    void uninstall() throws Exception {
        OnixCoreApi.enableShaderIntegration("companion", null);
        OnixCoreApi.registerShaderPackQuery("companion", null);
        OnixCoreApi.setCompanionPostEffect(null);
        Files.deleteIfExists(iris);
        mc.disconnect();
        Main.command(mc, "frames 1");
        CullingState.resetShaderCheck();
    }

    private List<Entity> frames(int n) {
        Main.command(mc, "frames " + n);
        return mc.levelRenderer.frame().entities;
    }

    private void world() {
        Main.command(mc, "join companion");
        Main.command(mc, "fill -4 60 10 4 70 10 stone");
        Main.command(mc, "spawn zombie 0.5 64 20.5");
    }

    /**
     * Sets the enum constant named by value and returns the previous one, so the caller can
     * restore it in finally.
     */
    private Object probeState(String value) throws Exception {
        Field state = TerrainMultidraw.class.getDeclaredField("state");
        state.setAccessible(true);
        Object was = state.get(null);
        state.set(null, Enum.valueOf(state.getType().asSubclass(Enum.class), value));
        return was;
    }

    @Test
    void withTheCompanionCullingAndMultidrawRunBesideIrisAndItsEffectStaysInTheSlot() throws Exception {
        Files.createDirectories(iris.getParent());
        Files.writeString(iris, "{\"id\": \"iris\"}");
        CullingState.resetShaderCheck();
        Object probed = probeState("UNPROBED");
        try {
            world();
            // With Iris present and no shader-pack query, culling stays off and the zombie behind
            // the stone wall is still drawn.
            assertEquals(1, frames(3).size());
            assertTrue(TerrainMultidraw.statusLine().contains("Iris present without a shader-pack query"));

            OnixCoreApi.enableShaderIntegration("companion", () -> {
                if (throwing) throw new IllegalStateException();
                return suppress;
            });
            OnixCoreApi.registerShaderPackQuery("companion", () -> pack);
            OnixCoreApi.setCompanionPostEffect(EFFECT);
            // Multidraw is probed again now that a shader-pack query exists.
            probeState("UNPROBED");
            assertEquals(List.of(), frames(10)); // past adaptive idle, which tests one frame in eight
            assertEquals(EFFECT, mc.gameRenderer.currentPostEffect());
            assertTrue(RenderSystem.getDevice().frameStats().pipelines.containsKey("onix:pipeline/solid_multidraw"));
            // A true shadow-pass answer suspends culling, so the zombie is drawn for that frame.
            suppress = true;
            assertEquals(1, frames(1).size());
            suppress = false;
            // A throwing predicate also suspends culling, and the zombie is drawn.
            throwing = true;
            assertEquals(1, frames(1).size());
            throwing = false;

            // With a shader pack in use, the companion effect is not reapplied after clearing, and
            // the vanilla solid pipeline replaces the multidraw one.
            pack = true;
            mc.gameRenderer.clearPostEffect();
            frames(1);
            assertNull(mc.gameRenderer.currentPostEffect());
            assertTrue(RenderSystem.getDevice().frameStats().pipelines.containsKey("minecraft:pipeline/solid"));
            pack = false;
            // Once the pack is off, vanilla's entity post-effect check puts the companion effect
            // back in the slot.
            mc.gameRenderer.checkEntityPostEffect(mc.player);
            assertEquals(EFFECT, mc.gameRenderer.currentPostEffect());
            // Clearing the companion effect with null empties the slot on the next frame.
            OnixCoreApi.setCompanionPostEffect(null);
            frames(1);
            assertNull(mc.gameRenderer.currentPostEffect());
        } finally {
            probeState(probed.toString());
        }
    }

    @Test
    void aNullPredicateALaterRegistrationAThrowingQueryAndAnOccupiedSlot() throws Exception {
        // A null predicate unregisters, so integration is not active.
        OnixCoreApi.enableShaderIntegration("companion", null);
        assertFalse(OnixCoreApi.shaderIntegrationActive());
        OnixCoreApi.registerShaderPackQuery("first", () -> false);
        OnixCoreApi.registerShaderPackQuery("second", () -> {
            throw new IllegalStateException();
        });
        // With first answering false and second throwing, the pack counts as in use, so a throwing
        // query answers true.
        assertTrue(OnixCoreApi.shaderPackInUse());
        OnixCoreApi.registerShaderPackQuery("third", () -> false);
        // Registering third makes the answer false, so the most recent registration decides.
        assertFalse(OnixCoreApi.shaderPackInUse());

        Main.command(mc, "join slot");
        OnixCoreApi.setCompanionPostEffect(EFFECT);
        Field slot = GameRenderer.class.getDeclaredField("postEffectId");
        slot.setAccessible(true);
        Identifier other = Identifier.withDefaultNamespace("post/creeper");
        // postEffectId is set by reflection to another effect before the private onix$applyDesired
        // runs; the companion effect does not displace an effect already in the slot.
        slot.set(mc.gameRenderer, other);
        Method reapply = GameRenderer.class.getDeclaredMethod("onix$applyDesired");
        reapply.setAccessible(true);
        reapply.invoke(mc.gameRenderer);
        assertEquals(other, mc.gameRenderer.currentPostEffect());
    }
}
