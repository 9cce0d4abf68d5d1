package com.brivono.onix.client.mixin;

import com.brivono.onix.client.CullingState;
import com.brivono.onix.client.terrain.OnixHooks;
import com.brivono.onix.client.terrain.TerrainMultidraw;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = LevelRenderer.class, remap = false)
public abstract class LevelRendererMixin implements OnixHooks.Stride {

    @Redirect(
            method = "prepareChunkRenders",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/client/renderer/chunk/ChunkSectionLayer;pipeline()Lcom/mojang/blaze3d/pipeline/RenderPipeline;"),
            require = 0)
    private RenderPipeline onix$stridePipeline(ChunkSectionLayer layer) {
        return TerrainMultidraw.terrainPipeline(layer);
    }


    @Inject(method = "clearVisibleSections", at = @At("HEAD"), require = 0)
    private void onyx$visibleSetRebuilt(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        CullingState.beSectionsStale = true;
        TerrainMultidraw.dleEvent();
    }


    // Returns a stub section list instead of the real preparation when the frame can be skipped.
    @Inject(method = "prepareChunkRenders", at = @At("HEAD"), cancellable = true, require = 0)
    private void onyx$dleFrameBoundary(org.joml.Matrix4fc modelView,
                                       org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<net.minecraft.client.renderer.chunk.ChunkSectionsToRender> cir) {
        TerrainMultidraw.dleFrameBoundary();
        net.minecraft.client.renderer.chunk.ChunkSectionsToRender stub =
                TerrainMultidraw.dleTrySkip(modelView);
        if (stub != null) {
            cir.setReturnValue(stub);
        }
    }

    @Inject(method = "prepareChunkRenders", at = @At("RETURN"), require = 0)
    private void onyx$dleObserveReal(org.joml.Matrix4fc modelView,
                                     org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<net.minecraft.client.renderer.chunk.ChunkSectionsToRender> cir) {
        TerrainMultidraw.dleObserveReal(cir.getReturnValue());
    }

    @Inject(method = "render", at = @At("RETURN"), require = 0)
    private void onyx$worldRenderEnd(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        TerrainMultidraw.worldRenderEndNanos = System.nanoTime();
    }

    @Inject(method = "compileSections", at = @At("HEAD"), require = 0)
    private void onyx$compileSectionsStart(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        TerrainMultidraw.compileSectionsT0 = System.nanoTime();
    }

    @Inject(method = "compileSections", at = @At("RETURN"), require = 0)
    private void onyx$compileSectionsEnd(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        TerrainMultidraw.compileSectionsNanosThisFrame += System.nanoTime() - TerrainMultidraw.compileSectionsT0;
    }

    // Only starts the async compile when the pacing logic allows it this frame.
    @org.spongepowered.asm.mixin.injection.Redirect(method = "compileSections",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/chunk/SectionRenderDispatcher$RenderSection;compileAsync(Lnet/minecraft/client/renderer/chunk/RenderSectionRegion;)V"), require = 0)
    private void onyx$paceCompileAsync(SectionRenderDispatcher.RenderSection section,
                                       net.minecraft.client.renderer.chunk.RenderSectionRegion region) {
        if (TerrainMultidraw.paceCompile(section)) {
            section.compileAsync(region);
        }
    }

}
