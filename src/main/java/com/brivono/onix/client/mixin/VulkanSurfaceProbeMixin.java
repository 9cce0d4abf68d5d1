/*
 * Times swapchain image acquisition and presentation on the Vulkan surface, adding each duration
 * to a per-frame total on the terrain module. Presentation also publishes its raw start and return
 * timestamps. Start stamps are kept per surface instance.
 */
package com.brivono.onix.client.mixin;

import com.brivono.onix.client.terrain.TerrainMultidraw;
import com.mojang.blaze3d.vulkan.VulkanGpuSurface;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = VulkanGpuSurface.class, remap = false)
public abstract class VulkanSurfaceProbeMixin {

    @Unique private long onyx$acquireStartNanos;

    @Unique private long onyx$presentStartNanos;

    @Inject(method = "acquireNextTexture", at = @At("HEAD"), require = 0)
    private void onyx$acqStart(CallbackInfo ci) {
        this.onyx$acquireStartNanos = System.nanoTime();
    }

    @Inject(method = "acquireNextTexture", at = @At("RETURN"), require = 0)
    private void onyx$acqEnd(CallbackInfo ci) {
        TerrainMultidraw.vkAcquireNanosThisFrame += System.nanoTime() - this.onyx$acquireStartNanos;
    }

    @Inject(method = "present", at = @At("HEAD"), require = 0)
    private void onyx$presStart(CallbackInfo ci) {
        this.onyx$presentStartNanos = System.nanoTime();
        // The start time is also published, so other code can measure intervals that start at
        // presentation.
        TerrainMultidraw.presentStartNanos = this.onyx$presentStartNanos;
    }

    @Inject(method = "present", at = @At("RETURN"), require = 0)
    private void onyx$presEnd(CallbackInfo ci) {
        // A single reading serves both the duration and the published return time, so the two
        // values stay consistent with each other.
        long now = System.nanoTime();
        TerrainMultidraw.vkPresentNanosThisFrame += now - this.onyx$presentStartNanos;
        TerrainMultidraw.presentReturnNanos = now;
    }

}
