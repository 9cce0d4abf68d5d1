/*
 * Times command submission and the wait for submit completion on the Vulkan command encoder. Each
 * is added to its own per-frame total on the terrain module, and the time spent waiting is
 * recorded as throttle time. The two start stamps are separate per-encoder fields, so timing one
 * interval cannot overwrite the other's start.
 */
package com.brivono.onix.client.mixin;

import com.brivono.onix.client.terrain.TerrainMultidraw;
import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = VulkanCommandEncoder.class, remap = false)
public abstract class VulkanFrameProbeMixin {

    @Unique private long onyx$submitStartNanos;
    @Unique private long onyx$waitStartNanos;

    @Inject(method = "submit", at = @At("HEAD"), require = 0)
    private void onyx$submitStart(CallbackInfo ci) {
        this.onyx$submitStartNanos = System.nanoTime();
    }

    @Inject(method = "submit", at = @At("RETURN"), require = 0)
    private void onyx$submitEnd(CallbackInfo ci) {
        TerrainMultidraw.vkSubmitNanosThisFrame += System.nanoTime() - this.onyx$submitStartNanos;
    }

    @Inject(method = "awaitSubmitCompletion", at = @At("HEAD"), require = 0)
    private void onyx$waitStart(long index, long timeout, CallbackInfoReturnable<Boolean> cir) {
        this.onyx$waitStartNanos = System.nanoTime();
    }

    @Inject(method = "awaitSubmitCompletion", at = @At("RETURN"), require = 0)
    private void onyx$waitEnd(long index, long timeout, CallbackInfoReturnable<Boolean> cir) {
        // The whole wait is counted, up to the timeout, whether the call returns true or false.
        TerrainMultidraw.vkThrottleNanosThisFrame += System.nanoTime() - this.onyx$waitStartNanos;
    }

}
