/*
 * Loads, one at a time, each game class that the client mixins change, and passes only if loading
 * and initializing it throws nothing. A mixin whose injection point no longer matches then fails
 * here as a single named class rather than inside a running client.
 */
package com.brivono.onix.client;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Every class the mixins target loads, so each injector found its target (countInjections is on). */
class MixinTargetsTest {
    @ParameterizedTest
    @ValueSource(strings = {
        "com.mojang.blaze3d.vertex.BufferBuilder", "net.minecraft.client.multiplayer.ClientChunkCache",
        "net.minecraft.client.gui.components.DebugScreenOverlay", "net.minecraft.client.renderer.DynamicUniforms",
        "net.minecraft.client.Minecraft", "net.minecraft.client.renderer.culling.Frustum",
        "net.minecraft.client.renderer.GameRenderer", "net.minecraft.client.resources.model.cuboid.ItemTransform",
        "net.minecraft.world.level.block.LeavesBlock", "net.minecraft.client.renderer.extract.LevelExtractor",
        "net.minecraft.world.level.lighting.LevelLightEngine", "net.minecraft.client.renderer.LevelRenderer",
        "net.minecraft.client.model.geom.ModelPart", "com.mojang.blaze3d.systems.RenderSystem",
        "net.minecraft.client.renderer.state.level.QuadParticleRenderState",
        "net.minecraft.client.renderer.chunk.SectionRenderDispatcher$RenderSection",
        "net.minecraft.client.renderer.chunk.SectionRenderDispatcher", "net.minecraft.client.SectionUpdateTracker",
        "net.minecraft.client.particle.SingleQuadParticle", "net.minecraft.client.renderer.SpriteCoordinateExpander",
        "com.mojang.blaze3d.vulkan.VulkanTransientMemory", "com.mojang.blaze3d.vulkan.VulkanCommandEncoder",
        "com.mojang.blaze3d.vulkan.VulkanGpuSurface", "net.minecraft.client.renderer.entity.EntityRenderer",
        "com.mojang.blaze3d.vertex.VertexConsumer", "net.minecraft.world.entity.InsideBlockEffectApplier$StepBasedCollector",
        "net.minecraft.client.renderer.chunk.ChunkSectionsToRender"})
    void targetLoadsWithEveryInjection(String target) {
        // Passing true also runs the class's static initializer. The test class's own loader is
        // used so the lookup goes through the loader that holds the game classes.
        assertDoesNotThrow(() -> Class.forName(target, true, getClass().getClassLoader()));
    }
}
