package com.brivono.onix.client.mixin;

import com.brivono.onix.client.terrain.TerrainMultidraw;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Measures frame-partition CPU slices: accumulates the client tick time of the frame and stamps the end of each
 * {@code runTick}. All {@code require = 0}: if a target moves, the counters simply stop updating instead of crashing on launch.
 */
@Mixin(Minecraft.class)
public abstract class FramePartitionProbeMixin {

    /**
     * Start stamp of the current tick, read at RETURN.
     */
    @Unique private long onyx$tickStartNanos;

    @Inject(method = "tick", at = @At("HEAD"), require = 0)
    private void onyx$tickStart(CallbackInfo ci) { onyx$tickStartNanos = System.nanoTime(); }

    @Inject(method = "tick", at = @At("RETURN"), require = 0)
    private void onyx$tickEnd(CallbackInfo ci) {
        // Adds rather than assigns, so several client ticks run within one frame sum into the same
        // counter.
        TerrainMultidraw.clientTickNanosThisFrame += System.nanoTime() - onyx$tickStartNanos;
    }

    @Inject(method = "runTick", at = @At("RETURN"), require = 0)
    private void onyx$loopEnd(boolean renderLevel, CallbackInfo ci) {
        // Stamped at every runTick return, whether or not the level was rendered.
        TerrainMultidraw.loopEndNanos = System.nanoTime();
    }
}
