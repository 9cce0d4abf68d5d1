package com.brivono.onix.client.mixin;

import com.brivono.onix.client.terrain.TerrainMultidraw;

import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Measures the time spent in {@code LevelLightEngine.runLightUpdates} and accumulates it into
 * {@code TerrainMultidraw.lightNanosThisFrame}, so light work can be told apart from other per-frame costs.
 */
@Mixin(LevelLightEngine.class)
public abstract class LevelLightEngineMixin {
    /**
     * Start stamp of the current runLightUpdates call, read at RETURN.
     */
    @Unique private long onyx$lightStartNanos;

    @Inject(method = "runLightUpdates", at = @At("HEAD"), require = 0)
    private void onyx$lightStart(CallbackInfoReturnable<Integer> cir) {
        onyx$lightStartNanos = System.nanoTime();
    }

    @Inject(method = "runLightUpdates", at = @At("RETURN"), require = 0)
    private void onyx$lightEnd(CallbackInfoReturnable<Integer> cir) {
        // Adds, so every light update run within a frame sums into the same counter.
        TerrainMultidraw.lightNanosThisFrame += System.nanoTime() - onyx$lightStartNanos;
    }
}
