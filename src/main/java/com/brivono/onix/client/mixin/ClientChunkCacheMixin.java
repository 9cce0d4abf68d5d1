/*
 * Bumps a static counter in the terrain multidraw class on each chunk packet application, hooking
 * the cache method at its start.
 */
package com.brivono.onix.client.mixin;

import com.brivono.onix.client.terrain.TerrainMultidraw;

import net.minecraft.client.multiplayer.ClientChunkCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Counts chunk packet data applied to the client chunk cache, per frame.
 */
@Mixin(ClientChunkCache.class)
public abstract class ClientChunkCacheMixin {

    /**
     * Require 0 lets the mixin load without failing if this target method is absent.
     */
    @Inject(method = "replaceWithPacketData", at = @At("HEAD"), require = 0)
    private void onyx$countChunkApply(CallbackInfoReturnable<?> cir) {
        TerrainMultidraw.chunkAppliesThisFrame++;
    }
}
