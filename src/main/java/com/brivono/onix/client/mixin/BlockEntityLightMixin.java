/*
 * Replaces the light lookup made while each block entity is extracted, so its packed light
 * coordinates come from CullingState.cachedLightCoords rather than the direct LightCoordsUtil
 * call.
 */
package com.brivono.onix.client.mixin;

import com.brivono.onix.client.CullingState;

import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndLightGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Block-entity light through {@link CullingState#cachedLightCoords} at extraction, served from the
 * per-section epoch cache while {@code lightCaching} is on.
 */
@Mixin(LevelExtractor.class)
public abstract class BlockEntityLightMixin {
    /**
     * With require = 0 the game still starts if extractBlockEntity has no such call; the redirect
     * then never applies and the direct lookup stays.
     */
    @Redirect(method = "extractBlockEntity",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/util/LightCoordsUtil;getLightCoords(Lnet/minecraft/world/level/BlockAndLightGetter;Lnet/minecraft/core/BlockPos;)I"),
            require = 0)
    private int onyx$cachedLightCoords(BlockAndLightGetter level, BlockPos pos) {
        return CullingState.cachedLightCoords(level, pos);
    }
}
