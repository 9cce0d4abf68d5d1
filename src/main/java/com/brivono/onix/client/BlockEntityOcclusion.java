package com.brivono.onix.client;

import com.brivono.onix.Onix;
import com.brivono.onix.client.mixin.FrustumAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BellBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.ConduitBlockEntity;
import net.minecraft.world.level.block.entity.DecoratedPotBlockEntity;
import net.minecraft.world.level.block.entity.EnchantingTableBlockEntity;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.entity.TheEndPortalBlockEntity;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;

import org.joml.FrustumIntersection;

/**
 * The block entity culler: frustum first, then the shared ray tester against padded per-type boxes.
 */
public final class BlockEntityOcclusion {

    // Warn only once on an unexpected error.
    private static boolean warnedError;

    // The AABB currently under test, filled by computeRenderBounds.
    private static double bMinX, bMinY, bMinZ, bMaxX, bMaxY, bMaxZ;

    /**
     * Decides whether a block entity can be skipped this frame.
     *
     * <p>Any failure returns {@code false} (render vanilla) and is logged once.
     */
    public static boolean shouldCull(BlockEntity be, BlockEntityRenderer<?, ?> renderer) {
        // Throwable is caught so that no failure inside the culler can hide a block entity.
        try {
            return shouldCullInner(be, renderer);
        } catch (Throwable t) {
            // The flag is never reset, so only the first error per session is logged.
            if (!warnedError) {
                warnedError = true;
                Onix.LOGGER.warn("Onix: block entity culling hit an unexpected error (mod conflict?)"
                        + " — affected block entities render vanilla", t);
            }
            return false; // never cull for a culler reason — vanilla draws it
        }
    }

    private static boolean shouldCullInner(BlockEntity be, BlockEntityRenderer<?, ?> renderer) {
        if (!CullingState.beExtractActive || !CullingState.frameReady || !CullingState.occlusionActive) {
            return false;
        }
        // Counts entries that passed the readiness gates, including ones skipped for a probe
        // frame.
        CullingState.winBeEntered++;
        if (CullingState.probeSkipThisFrame) {
            return false;
        }
        // Honor the central culling suppression switch (see OnixCoreApi.suppressCulling).
        if (OnixCoreApi.suppressCulling()) {
            return false;
        }

        if (renderer == null) {
            return false;
        }
        if (!CullingState.beHookFired) {
            CullingState.beHookFired = true; // mark the hook as live
        }
        // Renderers that draw off-screen (e.g. beacon beams) are never culled.
        if (renderer.shouldRenderOffScreen()) {
            return false;
        }
        if (!OnixConfig.blockEntityFrustum && !OnixConfig.blockEntityOcclusion) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return false;
        }

        // Blacklist entries are compared against the registry id string of the block entity type.
        if (!OnixConfig.blockEntityBlacklist.isEmpty()) {
            Identifier key = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType());
            if (key != null && OnixConfig.blockEntityBlacklist.contains(key.toString())) {
                return false;
            }
        }

        computeRenderBounds(be); // sets bMin*/bMax*

        if (OnixConfig.blockEntityFrustum && CullingState.frustum != null) {
            int r = ((FrustumAccessor) CullingState.frustum).onyx$cubeInFrustum(bMinX, bMinY, bMinZ, bMaxX, bMaxY, bMaxZ);
            // Only INSIDE and INTERSECT keep the block entity. Any other result is treated as
            // outside the frustum and culled.
            if (r != FrustumIntersection.INSIDE && r != FrustumIntersection.INTERSECT) {
                CullingState.besFrustumCulled++;
                return true;
            }
        }
        // The frustum check above still applies when occlusion is disabled.
        if (!OnixConfig.blockEntityOcclusion) {
            return false;
        }
        BlockPos pos = be.getBlockPos();
        double dSq = pos.distToCenterSqr(CullingState.camX, CullingState.camY, CullingState.camZ);
        // Both limits are squared distances. Anything outside the window is drawn without a
        // raycast.
        if (dSq < OnixConfig.minDistSq || dSq > OnixConfig.maxDistSq) {
            return false;
        }
        CullingState.besTested++;
        long posKey = pos.asLong();
        // Cached hidden verdict for the current world version.
        if (OnixConfig.hiddenResultCaching
                && CullingState.HIDDEN_BE_VERSION.get(posKey) == CullingState.worldVersion) {
            CullingState.hiddenCacheHits++;
            CullingState.besCulled++;
            return true;
        }
        // Cached visible verdict for the current world version skips the raycast.
        if (OnixConfig.hiddenResultCaching
                && CullingState.VISIBLE_BE_VERSION.get(posKey) == CullingState.worldVersion) {
            CullingState.visibleCacheHits++;
            return false;
        }

        // The margin pads every side of the render box before the ray test.
        double m = OnixConfig.boxMargin;
        boolean cull = Raycaster.occludedWithinBudget(level, bMinX - m, bMinY - m, bMinZ - m, bMaxX + m, bMaxY + m, bMaxZ + m);
        if (cull) {
            CullingState.besCulled++;
            // The two caches are kept mutually exclusive. Removals happen even when caching is
            // off, so stale verdicts cannot survive.
            if (OnixConfig.hiddenResultCaching) CullingState.HIDDEN_BE_VERSION.put(posKey, CullingState.worldVersion);
            CullingState.VISIBLE_BE_VERSION.remove(posKey);
        } else {
            CullingState.HIDDEN_BE_VERSION.remove(posKey);
            // Verdicts forced by the ray budget are not cached as visible.
            if (OnixConfig.hiddenResultCaching && !Raycaster.lastVerdictWasBudgetSkip) {
                CullingState.VISIBLE_BE_VERSION.put(posKey, CullingState.worldVersion);
            }
        }
        return cull;
    }

    /**
     * Per-type padding around the block entity's block, used as its render bounds.
     */
    private static void computeRenderBounds(BlockEntity be) {
        // Each extent is padding added on both sides of the one-block cell. For example, a banner
        // at y=64 spans y 62 to 67, and a chest at x=10 spans x 9 to 12.
        double extX, extY, extZ;
        if (be instanceof ChestBlockEntity || be instanceof EnderChestBlockEntity || be instanceof ShulkerBoxBlockEntity) {
            extX = extY = extZ = 1.0;
        } else if (be instanceof SignBlockEntity) {
            extX = extY = extZ = 1.0;
        } else if (be instanceof SkullBlockEntity) {
            extX = extY = extZ = 1.0;
        } else if (be instanceof BannerBlockEntity) {
            extX = 1.0;
            extY = 2.0;
            extZ = 1.0;
        } else if (be instanceof ConduitBlockEntity) {
            extX = extY = extZ = 1.5;
        } else if (be instanceof EnchantingTableBlockEntity) {
            extX = 1.0;
            extY = 1.5;
            extZ = 1.0;
        } else if (be instanceof PistonMovingBlockEntity) {
            extX = extY = extZ = 1.5;
        } else if (be instanceof BellBlockEntity || be instanceof CampfireBlockEntity
                || be instanceof LecternBlockEntity || be instanceof SpawnerBlockEntity
                || be instanceof DecoratedPotBlockEntity
                || be instanceof TheEndPortalBlockEntity) {
            extX = extY = extZ = 0.5;
        } else {
            // Unknown types get the largest padding, so large custom models are less likely to be
            // frustum-culled while still visible.
            extX = extY = extZ = 2.0; // unknown type: generous box
        }
        BlockPos p = be.getBlockPos();
        bMinX = p.getX() - extX;
        bMinY = p.getY() - extY;
        bMinZ = p.getZ() - extZ;
        bMaxX = p.getX() + 1 + extX;
        bMaxY = p.getY() + 1 + extY;
        bMaxZ = p.getZ() + 1 + extZ;
    }

    private BlockEntityOcclusion() {
    }
}
