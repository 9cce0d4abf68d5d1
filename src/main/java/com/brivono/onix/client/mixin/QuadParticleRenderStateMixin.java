package com.brivono.onix.client.mixin;

import com.brivono.onix.client.OnixConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * QuadParticleRenderState#renderVertex allocates a fresh {@code Vector3f}
 * per vertex. The {@code @Redirect} on the constructor hands out a shared
 * scratch vector instead when running on the render thread.
 */
@Mixin(QuadParticleRenderState.class)
public abstract class QuadParticleRenderStateMixin {

    /**
     * Static: one vector shared by every render-thread call.
     */
    @Unique
    private static final Vector3f ONYX$SCRATCH_VEC = new Vector3f();

    @Redirect(
            method =
                    "renderVertex(Lcom/mojang/blaze3d/vertex/VertexConsumer;Lorg/joml/Quaternionf;FFFFFFFFII)V",
            at = @At(value = "NEW", target = "(FFF)Lorg/joml/Vector3f;"),
            require = 0)
    private Vector3f onyx$scratchVec(float x, float y, float z) {
        // The isSameThread gate makes an off-thread call fall back to a
        // normal allocation instead of sharing the scratch vector.
        if (OnixConfig.particleScratch && Minecraft.getInstance().isSameThread()) {
            // set overwrites all three components, so nothing carries over from the previous
            // vertex. This holds only while renderVertex does not keep the vector past one vertex.
            return ONYX$SCRATCH_VEC.set(x, y, z);
        }
        return new Vector3f(x, y, z);
    }
}
