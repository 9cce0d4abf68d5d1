package com.brivono.onix.client.mixin;

import com.brivono.onix.client.OnixCoreApi;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Puts Onix's desired post-effect back into the post-effect slot after {@code checkEntityPostEffect} or
 * {@code clearPostEffect} has run, as long as the slot is empty and no shader pack is in use.
 */
@Mixin(value = GameRenderer.class, remap = false)
public abstract class GameRendererMixin {

    /**
     * Shadowed field, so writes here set the renderer's own post-effect slot.
     */
    @Shadow private Identifier postEffectId;

    // Run after checkEntityPostEffect, so our set is the final state.
    @Inject(method = "checkEntityPostEffect", at = @At("TAIL"), require = 0)
    private void onix$applyAfterEntityCheck(CallbackInfo ci) { onix$applyDesired(); }

    // Re-apply straight after the slot has been cleared.
    @Inject(method = "clearPostEffect", at = @At("TAIL"), require = 0)
    private void onix$applyAfterClear(CallbackInfo ci) { onix$applyDesired(); }

    /**
     * Applies only when an effect is desired, the slot is empty and no shader pack is active, so
     * another effect is never replaced.
     */
    private void onix$applyDesired() {
        // Any exception leaves the slot as it was.
        try {
            Identifier desired = OnixCoreApi.desiredPostEffect();
            if (desired == null) return;
            if (postEffectId != null) return;            // another effect already owns the slot
            if (OnixCoreApi.shaderPackInUse()) return;   // never apply while a shader pack is active
            postEffectId = desired;                      // set the slot directly rather than via loadEffect
        } catch (Throwable ignored) {
            // A failure here only skips the re-apply.
        }
    }
}
