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

    @Unique private long onyx$t0;
    @Unique private long onyx$w0;

    @Inject(method = "submit", at = @At("HEAD"), require = 0)
    private void onyx$submitStart(CallbackInfo ci) {
        this.onyx$t0 = System.nanoTime();
    }

    @Inject(method = "submit", at = @At("RETURN"), require = 0)
    private void onyx$submitEnd(CallbackInfo ci) {
        TerrainMultidraw.vkSubmitNanosThisFrame += System.nanoTime() - this.onyx$t0;
    }

    @Inject(method = "awaitSubmitCompletion", at = @At("HEAD"), require = 0)
    private void onyx$waitStart(long index, long timeout, CallbackInfoReturnable<Boolean> cir) {
        this.onyx$w0 = System.nanoTime();
    }

    @Inject(method = "awaitSubmitCompletion", at = @At("RETURN"), require = 0)
    private void onyx$waitEnd(long index, long timeout, CallbackInfoReturnable<Boolean> cir) {
        TerrainMultidraw.vkThrottleNanosThisFrame += System.nanoTime() - this.onyx$w0;
    }

}
