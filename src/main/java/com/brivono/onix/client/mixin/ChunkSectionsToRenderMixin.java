/*
 * Redirects two calls inside ChunkSectionsToRender.renderGroup: the layer's pipeline lookup and
 * its multi-indexed draw. Both now go to TerrainMultidraw, so the pipeline a layer is drawn with
 * and the way its draws are submitted are decided in one class. With remap = false the targets are
 * matched by the names as written.
 */
package com.brivono.onix.client.mixin;

import com.brivono.onix.client.terrain.OnixHooks;
import com.brivono.onix.client.terrain.TerrainMultidraw;
import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;

import java.util.Collection;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Submit hook: each terrain layer is drawn with the pipeline {@link TerrainMultidraw} selects and its draws go
 * through {@link TerrainMultidraw#submit}, which batches them or hands them back to vanilla.
 */
@Mixin(value = ChunkSectionsToRender.class, remap = false)
public abstract class ChunkSectionsToRenderMixin implements OnixHooks.Submit {

    /**
     * With require = 0 a missing call site is tolerated, and the layer then keeps its own
     * pipeline().
     */
    @Redirect(method = "renderGroup",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/client/renderer/chunk/ChunkSectionLayer;pipeline()Lcom/mojang/blaze3d/pipeline/RenderPipeline;"),
            require = 0)
    private RenderPipeline onix$selectPipeline(ChunkSectionLayer layer) {
        return TerrainMultidraw.selectPipeline(layer);
    }

    /**
     * The target descriptor must match drawMultipleIndexed exactly, including the dynamic-uniform
     * collection and the user-data object. Otherwise nothing is redirected, and with require = 0
     * the original draw runs without any error.
     */
    @Redirect(method = "renderGroup",
            at = @At(value = "INVOKE",
                     target = "Lcom/mojang/blaze3d/systems/RenderPass;drawMultipleIndexed(Ljava/util/Collection;Lcom/mojang/blaze3d/buffers/GpuBuffer;Lcom/mojang/blaze3d/IndexType;Ljava/util/Collection;Ljava/lang/Object;)V"),
            require = 0)
    private void onix$submit(RenderPass pass, Collection<? extends RenderPass.Draw<?>> draws, GpuBuffer indexBuffer,
                             IndexType indexType, Collection<String> dynamicUniforms, Object userData) {
        // All six arguments are passed on unchanged, so that TerrainMultidraw can either batch the
        // draws or hand them back to the original draw.
        TerrainMultidraw.submit(pass, draws, indexBuffer, indexType, dynamicUniforms, userData);
    }
}
