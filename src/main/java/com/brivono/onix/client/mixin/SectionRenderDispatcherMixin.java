package com.brivono.onix.client.mixin;

import com.brivono.onix.client.LagDetective;
import com.brivono.onix.client.terrain.OnixHooks;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Arena hook: marks the section render dispatcher as hooked and hands each new dispatcher to
 * {@link LagDetective}, which reads its rebuild queue.
 */
@Mixin(SectionRenderDispatcher.class)
public abstract class SectionRenderDispatcherMixin implements OnixHooks.Arena {

    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void onyx$registerDispatcher(CallbackInfo ci) {
        LagDetective.dispatcher = this;
    }
}
