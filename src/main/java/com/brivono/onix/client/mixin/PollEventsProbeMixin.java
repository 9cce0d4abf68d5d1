/*
 * Times RenderSystem.pollEvents by stamping a shared static start time at entry and adding the
 * elapsed time at return to the per-frame poll total. The start stamp is a single static value, so
 * each return measures from the most recent entry.
 */
package com.brivono.onix.client.mixin;

import com.brivono.onix.client.terrain.TerrainMultidraw;
import com.mojang.blaze3d.systems.RenderSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RenderSystem.class, remap = false)
public abstract class PollEventsProbeMixin {

    @Inject(method = "pollEvents", at = @At("HEAD"), require = 0)
    private static void onyx$pollStart(CallbackInfo ci) {
        TerrainMultidraw.pollStartNanos = System.nanoTime();
    }

    @Inject(method = "pollEvents", at = @At("RETURN"), require = 0)
    private static void onyx$pollEnd(CallbackInfo ci) {
        TerrainMultidraw.pollNanosThisFrame += System.nanoTime() - TerrainMultidraw.pollStartNanos;
    }
}
