package com.brivono.onix.client.mixin;

import com.brivono.onix.client.terrain.TerrainMultidraw;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Companion to {@link FramePartitionProbeMixin}: marks where {@code GameRenderer.render} RETURNED by stamping
 * {@code frameRenderEndNanos}.
 */
@Mixin(value = GameRenderer.class, priority = 900)
public abstract class GameRendererProbeMixin {

    /**
     * Priority 900 is below the default 1000, so this mixin is applied before default-priority
     * mixins on GameRenderer. The stamp is taken at every RETURN of render.
     */
    @Inject(method = "render", at = @At("RETURN"), require = 0)
    private void onyx$frameRenderEnd(CallbackInfo ci) {
        // The last stamp of the frame's render body. require=0: if render's RETURN can't be targeted, this simply
        // stops updating.
        TerrainMultidraw.frameRenderEndNanos = System.nanoTime();
    }
}
