/*
 * Replaces the literal 2 that the Vulkan command encoder uses for its ring sizes, initial index,
 * command-pool ring and submit throttle with one configured depth. The depth is read from config
 * on first use and cached per encoder, so a later config change does not affect an encoder that
 * already exists.
 */
package com.brivono.onix.client.mixin;

import com.brivono.onix.Onix;
import com.brivono.onix.client.OnixConfig;
import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(value = VulkanCommandEncoder.class, remap = false)
public abstract class VulkanSubmitDepthMixin {

    @Unique private int onyx$depth;

    // Configured submit depth, clamped to 2..6 and cached on first use.
    @Unique
    private int onyx$depth() {
        // Zero means the value is not cached yet; the clamp never produces zero. For example, a
        // config value of 10 gives min(6, 10) = 6, a value of 0 gives 2, and a value of 4 stays 4.
        if (this.onyx$depth == 0) {
            this.onyx$depth = Math.max(2, Math.min(6, OnixConfig.vkSubmitDepth));
        }
        return this.onyx$depth;
    }

    /**
     * Every int literal 2 in the constructor is replaced, and each replacement writes one log
     * line.
     */
    @ModifyConstant(method = "<init>", constant = @Constant(intValue = 2), require = 0)
    private int onyx$ringSizes(int original) {
        Onix.LOGGER.info("Axyon VK submit depth: {} (vanilla 2)", this.onyx$depth());
        return this.onyx$depth();
    }

    /**
     * Long literals of 2 in the constructor take the same depth, so the starting index matches the
     * ring size.
     */
    @ModifyConstant(method = "<init>", constant = @Constant(longValue = 2), require = 0)
    private long onyx$initialIndex(long original) {
        return this.onyx$depth();
    }

    @ModifyConstant(method = "currentCommandPool", constant = @Constant(longValue = 2), require = 0)
    private long onyx$poolRing(long original) {
        return this.onyx$depth();
    }

    /**
     * The submit throttle uses the same depth as the rings, so it allows as many submits in flight
     * as there are ring slots.
     */
    @ModifyConstant(method = "submit", constant = @Constant(longValue = 2), require = 0)
    private long onyx$throttle(long original) {
        return this.onyx$depth();
    }

}
