package com.brivono.onix.client.mixin;

import com.brivono.onix.client.OnixConfig;

import net.minecraft.client.resources.model.cuboid.ItemTransform;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Replaces the per-call {@code new Quaternionf()} in {@link ItemTransform#apply} with a reused thread-local
 * instance when {@code itemTransformScratch} is on; otherwise a fresh quaternion is allocated as before.
 * {@code require = 0}: if the redirect fails to apply, the original allocation stays.
 */
@Mixin(value = ItemTransform.class, remap = false)
public abstract class ItemTransformMixin {
    /**
     * One instance per thread, so apply calls on different threads never share a quaternion.
     */
    @Unique private static final ThreadLocal<Quaternionf> ONIX$QUAT = ThreadLocal.withInitial(Quaternionf::new);

    @Redirect(method = "apply",
              at = @At(value = "NEW", target = "()Lorg/joml/Quaternionf;"),
              require = 0)
    private Quaternionf onix$scratchQuat() {
        // The config is read on every call, so toggling takes effect at once. A reused instance
        // keeps whatever state the last call on this thread left.
        return OnixConfig.itemTransformScratch ? ONIX$QUAT.get() : new Quaternionf();
    }
}
