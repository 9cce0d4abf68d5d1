/*
 * Lets callers cast a Frustum to this interface and run its box test directly.
 */
package com.brivono.onix.client.mixin;

import net.minecraft.client.renderer.culling.Frustum;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the frustum's AABB test {@code cubeInFrustum}.
 */
@Mixin(Frustum.class)
public interface FrustumAccessor {
    /**
     * Takes the box's min corner, then its max corner, and passes back the target's int result as
     * is.
     */
    @Invoker("cubeInFrustum") int onyx$cubeInFrustum(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
}
