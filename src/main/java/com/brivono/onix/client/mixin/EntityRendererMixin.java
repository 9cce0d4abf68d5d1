package com.brivono.onix.client.mixin;

import com.brivono.onix.client.CullingState;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Entity light through {@link CullingState#cachedBrightness}: both light layers of an entity's block are
 * served from the per-section epoch cache while {@code lightCaching} is on.
 */
@Mixin(EntityRenderer.class)
public abstract class EntityRendererMixin {
    @Redirect(method = "getPackedLightCoords",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;getBrightness(Lnet/minecraft/world/level/LightLayer;Lnet/minecraft/core/BlockPos;)I"),
            require = 0)
    private int onyx$cachedBrightness(Level level, LightLayer layer, BlockPos pos) {
        return CullingState.cachedBrightness(level, layer, pos);
    }
}
