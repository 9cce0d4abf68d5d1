package com.brivono.onix.client.mixin;

import com.brivono.onix.client.CullingState;
import com.brivono.onix.client.EntityOcclusion;
import com.brivono.onix.client.OnixConfig;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.SectionUpdateTracker;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Per-frame seams on the level extraction path:
 *
 * <ul>
 *   <li>{@link #onyx$captureFrustum}: capture the live frustum for the
 *       entity-occlusion post-filter and re-arm the section scan.</li>
 *   <li>{@link #onyx$gateSectionScan}: gates the visible-section list
 *       through {@link CullingState#gateSections}.</li>
 *   <li>{@link #onyx$filterBeSections}: filters the sections scanned for
 *       block entities.</li>
 *   <li>{@link #onyx$occlusionCull}: post-filter of isEntityVisible — only
 *       entities vanilla considers visible can be culled.</li>
 *   <li>{@link #onyx$bePassBegin}/{@link #onyx$bePassEnd}: time the whole
 *       block-entity pass.</li>
 *   <li>{@link #onyx$paceSectionAccept}: upload pacing — admit at most a
 *       budget of non-player dirty sections per frame, re-arming the scan
 *       for deferred ones.</li>
 *   <li>Dirty-bump feeds for {@link CullingState}.</li>
 * </ul>
 */
@Mixin(LevelExtractor.class)
public abstract class LevelExtractorMixin {

    /**
     * Runs before any other seam of the frame, so per-frame culling state is reset from the camera
     * position first. The start stamp is read by the RETURN hook.
     */
    @Inject(method = "extract", at = @At("HEAD"), require = 0)
    private void onyx$frameStart(DeltaTracker partialTickSource, Camera camera, float partialTick, CallbackInfo ci) {
        Vec3 cp = camera.position();
        CullingState.frameStart(cp.x(), cp.y(), cp.z());
        CullingState.extractStartNanos = System.nanoTime();
    }

    @Inject(method = "extract", at = @At("RETURN"), require = 0)
    private void onyx$frameExtractEnd(DeltaTracker partialTickSource, Camera camera, float partialTick, CallbackInfo ci) {
        // A zero stamp means no start was recorded; adding then would count the raw clock reading
        // as extract time.
        if (CullingState.extractStartNanos != 0L) {
            CullingState.winExtractNanos += System.nanoTime() - CullingState.extractStartNanos;
        }
    }

    @Inject(method = "applyFrustum", at = @At("TAIL"), require = 0)
    private void onyx$captureFrustum(Frustum frustum, CallbackInfo ci) {
        // Taken at TAIL, so the occlusion post-filter sees the frustum vanilla has just applied. A
        // new frustum also re-arms the section scan and marks the block-entity section list stale.
        CullingState.frustum = frustum;
        CullingState.sectionScanNeeded = true;
        CullingState.beSectionsStale = true;
    }

    @Redirect(
            method = "extract",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/LevelRenderer;visibleSections()Lit/unimi/dsi/fastutil/objects/ObjectArrayList;"),
            require = 0)
    private ObjectArrayList<?> onyx$gateSectionScan(LevelRenderer levelRenderer) {
        // Whatever gateSections returns replaces vanilla's visible-section list for the rest of
        // extract.
        return CullingState.gateSections(levelRenderer.visibleSections());
    }

    @ModifyReturnValue(
            method = "isEntityVisible",
            at = @At("RETURN"),
            require = 0)
    private boolean onyx$occlusionCull(
            boolean visible, Entity entity, Frustum frustum, double cx, double cy, double cz) {
        // Short-circuits: an entity vanilla rejects stays rejected and shouldCull is never called.
        // The occlusion test runs only when entityCullThisFrame is set.
        return visible
                && (!CullingState.entityCullThisFrame
                        || !EntityOcclusion.shouldCull(entity, frustum, cx, cy, cz));
    }

    @Inject(method = "extractVisibleBlockEntities", at = @At("HEAD"), require = 0)
    private void onyx$bePassBegin(CallbackInfo ci) {
        CullingState.beExtractActive = true;
        CullingState.bePassStartNanos = System.nanoTime();
    }

    @Inject(method = "extractVisibleBlockEntities", at = @At("RETURN"), require = 0)
    private void onyx$bePassEnd(CallbackInfo ci) {
        CullingState.beExtractActive = false;
        // Same zero-stamp guard as the extract timer.
        if (CullingState.bePassStartNanos != 0L) {
            CullingState.winBeExtractNanos += System.nanoTime() - CullingState.bePassStartNanos;
        }
    }

    @Redirect(
            method = "extractVisibleBlockEntities",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/LevelRenderer;visibleSections()Lit/unimi/dsi/fastutil/objects/ObjectArrayList;"),
            require = 0)
    private ObjectArrayList<?> onyx$filterBeSections(LevelRenderer levelRenderer) {
        // The block-entity pass walks the list from beSections, not the full visible list.
        return CullingState.beSections(levelRenderer.visibleSections());
    }

    /**
     * Upload pacing: while pacing is active, admit at most
     * {@link OnixConfig#uploadPacingBudget} dirty sections per frame.
     * Player-caused rebuilds always pass. Over-budget sections are
     * reported as not dirty this frame and the section scan is re-armed so
     * they are picked up on a later frame.
     */
    @Redirect(
            method = "extract",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/SectionUpdateTracker$SectionDirtyState;isDirty()Z"),
            require = 0)
    private boolean onyx$paceSectionAccept(SectionUpdateTracker.SectionDirtyState dirty) {
        // Clean sections pass through unchanged and never consume budget.
        if (!dirty.isDirty()) return false;
        if (!CullingState.pacingActive) return true;
        if (dirty.isDirtyFromPlayer()) return true; // player changes are never deferred
        // With a budget of 4, the fifth non-player dirty section seen while four are already
        // counted is deferred. A budget of 0 or less defers every non-player dirty section.
        if (CullingState.pacingBudgetUsed >= OnixConfig.uploadPacingBudget) {
            // Re-arm the scan so the deferred section can't strand.
            CullingState.sectionScanNeeded = true;
            return false;
        }
        CullingState.pacingBudgetUsed++;
        return true;
    }

    // ------------------------------------------------------------------
    // Dirty-bump feeds from the vanilla entry points that mark blocks and
    // sections dirty.
    // ------------------------------------------------------------------

    @Inject(method = "blockChanged", at = @At("HEAD"), require = 0)
    private void onyx$onBlockChanged(BlockPos pos, int flags, CallbackInfo ci) {
        // The world version is bumped at the block centre (+0.5). The light epoch takes the
        // integer block corner.
        CullingState.bumpWorldVersionNear(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        CullingState.bumpLightEpochNear(pos.getX(), pos.getY(), pos.getZ());
    }

    @Inject(method = "setSectionDirty(IIIZ)V", at = @At("HEAD"), require = 0)
    private void onyx$onSectionDirty(int sectionX, int sectionY, int sectionZ, boolean isDirtyFromPlayer,
            CallbackInfo ci) {
        // Section coordinate times 16 plus 8 is the section centre in block coordinates: section 2
        // gives 40, section -1 gives -8.
        CullingState.bumpWorldVersionNear(sectionX * 16 + 8, sectionY * 16 + 8, sectionZ * 16 + 8);
        CullingState.bumpLightEpochNear(sectionX * 16 + 8, sectionY * 16 + 8, sectionZ * 16 + 8);
    }
}
