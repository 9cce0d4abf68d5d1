/*
 * Sets the shared section-scan flag at the head of every setDirty call, whatever the coordinates
 * or player flag. The level extractor's pacing redirect also sets this flag when it defers a dirty
 * section, so a deferred section is scanned again later.
 */
package com.brivono.onix.client.mixin;

import com.brivono.onix.client.CullingState;

import net.minecraft.client.SectionUpdateTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Re-arms {@link CullingState}'s pacing section-scan whenever a section
 * is marked dirty — {@link #onyx$rearmScan}.
 */
@Mixin(value = SectionUpdateTracker.class, remap = false)
public abstract class SectionUpdateTrackerMixin {

    @Inject(method = "setDirty", at = @At("HEAD"), require = 0)
    private void onyx$rearmScan(int x, int y, int z, boolean playerChanged, CallbackInfo ci) {
        CullingState.sectionScanNeeded = true;
    }
}
