package com.brivono.onix.client.mixin;

import com.brivono.onix.client.LagDetective;
import com.brivono.onix.client.terrain.OnixHooks;
import com.mojang.blaze3d.buffers.GpuBuffer;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Arena hook: widens the vertex arenas' alignment so that vanilla (28-byte) and compact (16-byte)
 * meshes both start at a whole base vertex, and hands each new dispatcher to {@link LagDetective},
 * which reads its rebuild queue.
 */
@Mixin(SectionRenderDispatcher.class)
public abstract class SectionRenderDispatcherMixin implements OnixHooks.Arena {

    /** A whole number of both 16- and 28-byte vertices. */
    private static final int VERTEX_ARENA_ALIGNMENT = 112;

    @ModifyArg(method = "<init>", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/vertex/UberGpuBuffer;<init>(Ljava/lang/String;IJI)V"), index = 3, require = 0)
    private int onyx$widenVertexArena(String label, int usage, long initialSize, int alignment) {
        return (usage & GpuBuffer.USAGE_VERTEX) != 0 ? VERTEX_ARENA_ALIGNMENT : alignment;
    }

    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void onyx$registerDispatcher(CallbackInfo ci) {
        LagDetective.dispatcher = this;
    }
}
