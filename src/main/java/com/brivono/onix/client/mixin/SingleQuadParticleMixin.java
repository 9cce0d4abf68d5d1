package com.brivono.onix.client.mixin;

import com.brivono.onix.client.OnixConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.SingleQuadParticle;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * SingleQuadParticle#extract allocates a fresh Quaternionf per particle.
 * Same substitution as {@link QuadParticleRenderStateMixin}: the
 * {@code @Redirect} on the constructor hands out a shared scratch
 * quaternion when running on the render thread.
 */
@Mixin(SingleQuadParticle.class)
public abstract class SingleQuadParticleMixin {

    /**
     * Static: one quaternion shared by every particle extracted on the render thread.
     */
    @Unique
    private static final Quaternionf ONYX$SCRATCH_QUAT = new Quaternionf();

    @Redirect(
            method =
                    "extract(Lnet/minecraft/client/renderer/state/level/QuadParticleRenderState;Lnet/minecraft/client/Camera;F)V",
            at = @At(value = "NEW", target = "()Lorg/joml/Quaternionf;"),
            require = 0)
    private Quaternionf onyx$scratchQuat() {
        // Reset to identity so it matches a freshly constructed quaternion.
        if (OnixConfig.particleScratch && Minecraft.getInstance().isSameThread()) {
            // Every render-thread call gets this same instance, overwritten by the next particle,
            // so it must not be held past one extract. Off-thread calls always get a new one.
            return ONYX$SCRATCH_QUAT.identity();
        }
        return new Quaternionf();
    }
}
