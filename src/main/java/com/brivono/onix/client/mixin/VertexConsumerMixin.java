package com.brivono.onix.client.mixin;

import com.brivono.onix.client.OnixConfig;
import com.brivono.onix.client.VertexScratch;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * {@code VertexConsumer#putBulkData} allocates a normal and a position vector per quad. While
 * {@code quadScratch} is on, the thread's {@link VertexScratch} vectors are handed out instead; both are
 * fully overwritten before use.
 */
@Mixin(VertexConsumer.class)
public interface VertexConsumerMixin {
    @Redirect(method = "putBulkData", at = @At(value = "NEW", target = "()Lorg/joml/Vector3f;", ordinal = 0),
            require = 0)
    private Vector3f onyx$scratchNormal() {
        return OnixConfig.quadScratch ? VertexScratch.NRM.get() : new Vector3f();
    }

    @Redirect(method = "putBulkData", at = @At(value = "NEW", target = "()Lorg/joml/Vector3f;", ordinal = 1),
            require = 0)
    private Vector3f onyx$scratchPos() {
        return OnixConfig.quadScratch ? VertexScratch.POS.get() : new Vector3f();
    }
}
