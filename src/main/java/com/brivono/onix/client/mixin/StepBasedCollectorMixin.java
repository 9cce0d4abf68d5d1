package com.brivono.onix.client.mixin;

import com.brivono.onix.client.OnixConfig;

import java.util.Collection;
import java.util.List;

import net.minecraft.world.entity.InsideBlockEffectApplier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Each step of the inside-block effect collector copies its effect list, almost always empty. While
 * {@code insideEffectSkip} is on, an empty list is not copied; adding nothing changes nothing.
 */
@Mixin(InsideBlockEffectApplier.StepBasedCollector.class)
public abstract class StepBasedCollectorMixin {
    @Redirect(method = "advanceStep",
            at = @At(value = "INVOKE", target = "Ljava/util/List;addAll(Ljava/util/Collection;)Z"), require = 0)
    private <T> boolean onyx$skipEmptyCopy(List<T> effects, Collection<? extends T> step) {
        if (OnixConfig.insideEffectSkip && step.isEmpty()) return false;
        return effects.addAll(step);
    }
}
