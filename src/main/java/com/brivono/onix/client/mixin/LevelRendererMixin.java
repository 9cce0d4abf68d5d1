/*
 * Hooks the level renderer so the terrain module can swap the chunk-layer pipeline, react to
 * visible-set rebuilds, reuse an earlier chunk preparation, and time and pace section compilation.
 * At the head of prepareChunkRenders a frame boundary is signalled and a reusable result may be
 * returned early. Because a cancelled head injection returns before the method's own return,
 * keepPreparation only sees freshly built results. Every hook uses require = 0, so a target that
 * cannot be found drops that hook silently instead of failing.
 */
package com.brivono.onix.client.mixin;

import com.brivono.onix.client.CullingState;
import com.brivono.onix.client.terrain.OnixHooks;
import com.brivono.onix.client.terrain.TerrainMultidraw;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LevelRenderer.class, remap = false)
public abstract class LevelRendererMixin implements OnixHooks.Stride {

    /**
     * Each call to layer.pipeline() inside prepareChunkRenders returns whatever
     * TerrainMultidraw.terrainPipeline chooses for that layer.
     */
    @Redirect(
            method = "prepareChunkRenders",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/client/renderer/chunk/ChunkSectionLayer;pipeline()Lcom/mojang/blaze3d/pipeline/RenderPipeline;"),
            require = 0)
    private RenderPipeline onix$stridePipeline(ChunkSectionLayer layer) {
        return TerrainMultidraw.terrainPipeline(layer);
    }


    @Inject(method = "clearVisibleSections", at = @At("HEAD"), require = 0)
    private void onyx$visibleSetRebuilt(CallbackInfo ci) {
        // The stale flag is set before the terrain module is notified, so its rebuild handling
        // already sees the culling state marked stale.
        CullingState.beSectionsStale = true;
        TerrainMultidraw.visibleSetRebuilt();
    }


    // Returns a stub section list instead of the real preparation when the frame can be skipped.
    @Inject(method = "prepareChunkRenders", at = @At("HEAD"), cancellable = true, require = 0)
    private void onyx$frameBoundary(Matrix4fc modelView, CallbackInfoReturnable<ChunkSectionsToRender> cir) {
        // The boundary is signalled before the reuse check, so it runs on every frame, including
        // frames that return the stub.
        TerrainMultidraw.frameBoundary();
        ChunkSectionsToRender stub = TerrainMultidraw.reusablePreparation(modelView);
        if (stub != null) {
            cir.setReturnValue(stub);
        }
    }

    @Inject(method = "prepareChunkRenders", at = @At("RETURN"), require = 0)
    private void onyx$keepPreparation(Matrix4fc modelView, CallbackInfoReturnable<ChunkSectionsToRender> cir) {
        // The return value is passed on as produced, with no null check here.
        TerrainMultidraw.keepPreparation(cir.getReturnValue());
    }

    @Inject(method = "render", at = @At("RETURN"), require = 0)
    private void onyx$worldRenderEnd(CallbackInfo ci) {
        // This timestamp is overwritten on every render return, so only the latest one is kept.
        TerrainMultidraw.worldRenderEndNanos = System.nanoTime();
    }

    @Inject(method = "compileSections", at = @At("HEAD"), require = 0)
    private void onyx$compileSectionsStart(CallbackInfo ci) {
        TerrainMultidraw.compileSectionsStartNanos = System.nanoTime();
    }

    @Inject(method = "compileSections", at = @At("RETURN"), require = 0)
    private void onyx$compileSectionsEnd(CallbackInfo ci) {
        // This adds the elapsed time of each call, so several calls in a frame accumulate. For
        // example, a start at 1,000 ns and a return at 1,450 ns adds 450 ns.
        TerrainMultidraw.compileSectionsNanosThisFrame += System.nanoTime() - TerrainMultidraw.compileSectionsStartNanos;
    }

    // Only starts the async compile when the pacing logic allows it this frame.
    @Redirect(method = "compileSections",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/chunk/SectionRenderDispatcher$RenderSection;compileAsync(Lnet/minecraft/client/renderer/chunk/RenderSectionRegion;)V"), require = 0)
    private void onyx$paceCompileAsync(SectionRenderDispatcher.RenderSection section,
                                       RenderSectionRegion region) {
        // When pacing refuses, this call skips compileAsync for the section.
        if (TerrainMultidraw.paceCompile(section)) {
            section.compileAsync(region);
        }
    }

}
