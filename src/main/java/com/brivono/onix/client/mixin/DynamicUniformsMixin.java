package com.brivono.onix.client.mixin;

import com.brivono.onix.client.terrain.OnixHooks;
import com.brivono.onix.client.terrain.TerrainMultidraw;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import net.minecraft.client.renderer.DynamicUniforms;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Captures the chunk-section uniform slices written by {@code writeChunkSections} together with their section
 * infos and hands them to {@link TerrainMultidraw}.
 */
@Mixin(value = DynamicUniforms.class, remap = false)
public abstract class DynamicUniformsMixin implements OnixHooks.Capture {
    /**
     * RETURN is used so the returned slices exist when captured. With require = 0, a missing
     * target means this hook never passes frame data on.
     */
    @Inject(method = "writeChunkSections", at = @At("RETURN"), require = 0)
    private void onix$captureChunkSections(DynamicUniforms.ChunkSectionInfo[] infos,
                                           CallbackInfoReturnable<GpuBufferSlice[]> cir) {
        TerrainMultidraw.onFrameData(infos, cir.getReturnValue());
    }
}
