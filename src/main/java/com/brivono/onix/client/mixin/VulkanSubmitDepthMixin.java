package com.brivono.onix.client.mixin;

import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = VulkanCommandEncoder.class, remap = false)
public abstract class VulkanSubmitDepthMixin {

    @org.spongepowered.asm.mixin.Unique private int onyx$depth;

    // Configured submit depth, clamped to 2..6 and cached on first use.
    @org.spongepowered.asm.mixin.Unique
    private int onyx$depth() {
        if (this.onyx$depth == 0) {
            this.onyx$depth = Math.max(2, Math.min(6, com.brivono.onix.client.OnixConfig.vkSubmitDepth));
        }
        return this.onyx$depth;
    }

    @org.spongepowered.asm.mixin.injection.ModifyConstant(method = "<init>",
            constant = @org.spongepowered.asm.mixin.injection.Constant(intValue = 2), require = 0)
    private int onyx$ringSizes(int original) {
        com.brivono.onix.Onix.LOGGER.info("Axyon VK submit depth: {} (vanilla 2)", this.onyx$depth());
        return this.onyx$depth();
    }

    @org.spongepowered.asm.mixin.injection.ModifyConstant(method = "<init>",
            constant = @org.spongepowered.asm.mixin.injection.Constant(longValue = 2), require = 0)
    private long onyx$initialIndex(long original) {
        return this.onyx$depth();
    }

    @org.spongepowered.asm.mixin.injection.ModifyConstant(method = "currentCommandPool",
            constant = @org.spongepowered.asm.mixin.injection.Constant(longValue = 2), require = 0)
    private long onyx$poolRing(long original) {
        return this.onyx$depth();
    }

    @org.spongepowered.asm.mixin.injection.ModifyConstant(method = "submit",
            constant = @org.spongepowered.asm.mixin.injection.Constant(longValue = 2), require = 0)
    private long onyx$throttle(long original) {
        return this.onyx$depth();
    }

}
