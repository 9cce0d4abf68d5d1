/*
 * Measures Vulkan block allocations: each call's duration, count, byte size and the largest single
 * size are added into per-frame totals on the terrain module. The start time is kept per memory
 * instance, and the totals are updated only on a normal return.
 */
package com.brivono.onix.client.mixin;

import com.brivono.onix.client.terrain.TerrainMultidraw;
import com.mojang.blaze3d.vulkan.VulkanTransientMemory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = VulkanTransientMemory.class, remap = false)
public abstract class VulkanAllocProbeMixin {

    @Unique private long onyx$allocStartNanos;

    @Inject(method = "allocateVulkanBlock", at = @At("HEAD"), require = 0)
    private void onyx$blockAllocStart(long size, boolean staging, CallbackInfoReturnable<?> cir) {
        this.onyx$allocStartNanos = System.nanoTime();
    }

    @Inject(method = "allocateVulkanBlock", at = @At("RETURN"), require = 0)
    private void onyx$blockAllocEnd(long size, boolean staging, CallbackInfoReturnable<?> cir) {
        // For example, allocations of 4 MiB and 16 MiB in one frame add 2 to the count, 20 MiB to
        // the bytes, and leave a maximum of 16 MiB if it was lower before.
        TerrainMultidraw.vkBlockAllocNanosThisFrame += System.nanoTime() - this.onyx$allocStartNanos;
        TerrainMultidraw.vkBlockAllocsThisFrame++;
        TerrainMultidraw.vkBlockAllocBytesThisFrame += size;
        if (size > TerrainMultidraw.vkBlockAllocMaxBytesThisFrame) {
            TerrainMultidraw.vkBlockAllocMaxBytesThisFrame = size;
        }
    }

}
