package com.brivono.onix.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Occlusion test by walking block-to-block along rays from the camera to sample points
 * of a target box (center, eight corners and six face centers). The box counts as visible
 * as soon as one ray reaches its target without passing an opaque block.
 */
public final class Raycaster {

    /**
     * This caps the walk at 512 block-boundary crossings. Longer rays end as not occluded.
     */
    private static final int MAX_STEPS = 512;
    /**
     * One mutable position is reused by every lookup, so concurrent calls would overwrite each
     * other's coordinates.
     */
    private static final BlockPos.MutableBlockPos CURSOR = new BlockPos.MutableBlockPos();

    /** True when the previous call returned false because the time budget ran out. */
    public static boolean lastVerdictWasBudgetSkip;

    public static boolean occludedWithinBudget(ClientLevel level, AABB box) {
        return occludedWithinBudget(level, box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    /**
     * True iff the box is occluded. Returns false without testing once the frame's time
     * budget is spent; {@link #lastVerdictWasBudgetSkip} tells that case apart.
     */
    public static boolean occludedWithinBudget(ClientLevel level, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // The budget is checked before testing, so one test may overshoot it. A skipped box counts
        // as visible.
        if (CullingState.spentNanos > OnixConfig.budgetNanos) {
            CullingState.budgetSkips++;
            lastVerdictWasBudgetSkip = true;
            return false;
        }
        lastVerdictWasBudgetSkip = false;

        long t0 = System.nanoTime();
        boolean visible = isBoxVisible(level, minX, minY, minZ, maxX, maxY, maxZ);
        // Only tests that actually ran add to spentNanos.
        CullingState.spentNanos += System.nanoTime() - t0;
        return !visible;
    }

    /**
     * Traces the center, the eight corners and the six face centers one at a time with early-out.
     */
    private static boolean isBoxVisible(ClientLevel level, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        double ox = CullingState.camX, oy = CullingState.camY, oz = CullingState.camZ;
        // camera inside the box always reveals it
        if (ox >= minX && ox < maxX && oy >= minY && oy < maxY && oz >= minZ && oz < maxZ) return true;
        // Points are tried from the center, then the corners, then the face centers, and the first
        // clear ray returns.
        double cx = (minX + maxX) * 0.5, cy = (minY + maxY) * 0.5, cz = (minZ + maxZ) * 0.5;
        if (!segmentOccluded(level, ox, oy, oz, cx, cy, cz)) return true;
        if (!segmentOccluded(level, ox, oy, oz, minX, minY, minZ)) return true;
        if (!segmentOccluded(level, ox, oy, oz, minX, minY, maxZ)) return true;
        if (!segmentOccluded(level, ox, oy, oz, minX, maxY, minZ)) return true;
        if (!segmentOccluded(level, ox, oy, oz, minX, maxY, maxZ)) return true;
        if (!segmentOccluded(level, ox, oy, oz, maxX, minY, minZ)) return true;
        if (!segmentOccluded(level, ox, oy, oz, maxX, minY, maxZ)) return true;
        if (!segmentOccluded(level, ox, oy, oz, maxX, maxY, minZ)) return true;
        if (!segmentOccluded(level, ox, oy, oz, maxX, maxY, maxZ)) return true;
        // face centers
        if (!segmentOccluded(level, ox, oy, oz, minX, cy, cz)) return true;
        if (!segmentOccluded(level, ox, oy, oz, maxX, cy, cz)) return true;
        if (!segmentOccluded(level, ox, oy, oz, cx, minY, cz)) return true;
        if (!segmentOccluded(level, ox, oy, oz, cx, maxY, cz)) return true;
        if (!segmentOccluded(level, ox, oy, oz, cx, cy, minZ)) return true;
        if (!segmentOccluded(level, ox, oy, oz, cx, cy, maxZ)) return true;
        return false;
    }

    /**
     * Walks the ray block-by-block through the opacity cache. Returns
     * {@code true} iff the target block or some intermediate block is opaque.
     */
    private static boolean segmentOccluded(
        ClientLevel level,
        double ox, double oy, double oz,
        double tx, double ty, double tz
    ) {
        CullingState.raysCast++;
        int x = Mth.floor(ox);
        int y = Mth.floor(oy);
        int z = Mth.floor(oz);
        int ex = Mth.floor(tx);
        int ey = Mth.floor(ty);
        int ez = Mth.floor(tz);
        // A target in the camera's own block is never occluded.
        if (x == ex && y == ey && z == ez) return false;
        // The target block is tested up front, so the walk below may stop as clear on reaching it.
        // The origin block is never tested.
        if (isOpaque(level, ex, ey, ez)) return true;

        double dx = tx - ox, dy = ty - oy, dz = tz - oz;
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        int stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double invDx = dx != 0 ? 1.0 / dx : 0.0;
        double invDy = dy != 0 ? 1.0 / dy : 0.0;
        double invDz = dz != 0 ? 1.0 / dz : 0.0;
        // tMax is the fraction of the segment at which the next boundary is crossed, and tDelta is
        // the fraction per whole block. For example, ox=0.25 and tx=4.25 give tMaxX=0.1875 and
        // tDeltaX=0.25. An axis with zero step stays at infinity and never advances.
        double tMaxX = stepX > 0 ? (x + 1 - ox) * invDx : stepX < 0 ? (x - ox) * invDx : Double.POSITIVE_INFINITY;
        double tMaxY = stepY > 0 ? (y + 1 - oy) * invDy : stepY < 0 ? (y - oy) * invDy : Double.POSITIVE_INFINITY;
        double tMaxZ = stepZ > 0 ? (z + 1 - oz) * invDz : stepZ < 0 ? (z - oz) * invDz : Double.POSITIVE_INFINITY;
        double tDeltaX = stepX != 0 ? Math.abs(invDx) : Double.POSITIVE_INFINITY;
        double tDeltaY = stepY != 0 ? Math.abs(invDy) : Double.POSITIVE_INFINITY;
        double tDeltaZ = stepZ != 0 ? Math.abs(invDz) : Double.POSITIVE_INFINITY;

        for (int i = 0; i < MAX_STEPS; i++) {
            double t;
            // On ties X loses because the comparisons are strict, so Y or Z steps first.
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                t = tMaxX; tMaxX += tDeltaX; x += stepX;
            } else if (tMaxY < tMaxZ) {
                t = tMaxY; tMaxY += tDeltaY; y += stepY;
            } else {
                t = tMaxZ; tMaxZ += tDeltaZ; z += stepZ;
            }
            // A boundary at t ≥ 1 lies past the target point, so nothing between the points was
            // opaque.
            if (t >= 1.0) return false;
            if (x == ex && y == ey && z == ez) return false;
            if (isOpaque(level, x, y, z)) return true;
        }
        return false;
    }

    /**
     * Diagnostic: reports for every sample point of the box whether its ray is blocked.
     */
    public static String debugBox(ClientLevel level, AABB box) {
        double ox = CullingState.camX, oy = CullingState.camY, oz = CullingState.camZ;
        StringBuilder sb = new StringBuilder(String.format("cam=(%.2f,%.2f,%.2f) box=%s%n",
            ox, oy, oz, box));
        double cx = (box.minX + box.maxX) * 0.5;
        double cy = (box.minY + box.maxY) * 0.5;
        double cz = (box.minZ + box.maxZ) * 0.5;
        double[][] pts = {
            {cx, cy, cz},
            {box.minX, box.minY, box.minZ}, {box.minX, box.minY, box.maxZ},
            {box.minX, box.maxY, box.minZ}, {box.minX, box.maxY, box.maxZ},
            {box.maxX, box.minY, box.minZ}, {box.maxX, box.minY, box.maxZ},
            {box.maxX, box.maxY, box.minZ}, {box.maxX, box.maxY, box.maxZ},
            {box.minX, cy, cz}, {box.maxX, cy, cz}, {cx, box.minY, cz},
            {cx, box.maxY, cz}, {cx, cy, box.minZ}, {cx, cy, box.maxZ},
        };
        for (double[] p : pts) {
            boolean occluded = segmentOccluded(level, ox, oy, oz, p[0], p[1], p[2]);
            sb.append(String.format("  -> (%.2f,%.2f,%.2f) : %s%n",
                p[0], p[1], p[2], occluded ? "blocked" : "VISIBLE"));
        }
        return sb.toString();
    }

    private static boolean isOpaque(ClientLevel level, int x, int y, int z) {
        CullingState.blockSamples++;
        long key = BlockPos.asLong(x, y, z);
        // The arithmetic shift floors negatives, so block -1 maps to section -1.
        long secEpoch = CullingState.SECTION_LIGHT_EPOCH.get(SectionPos.asLong(x >> 4, y >> 4, z >> 4));
        long entry = CullingState.OPACITY_CACHE.get(key);
        // cache entry: upper 32 bits = section epoch + 1, low bits = 1 opaque / 2 not opaque
        if ((entry >>> 32) == secEpoch + 1L) {
            CullingState.cacheHits++;
            return (entry & 3L) == 1L;
        }

        boolean opaque;
        if (y >= level.getMinY() && y <= level.getMaxY()) {
            BlockState state = level.getBlockState(CURSOR.set(x, y, z));
            opaque = state.canOcclude() && state.isSolidRender();
        } else {
            // Blocks above or below the world height never block a ray.
            opaque = false;
        }
        // The whole cache is dropped at once past 131072 entries, and it then refills from misses.
        if (CullingState.OPACITY_CACHE.size() > 131_072) CullingState.OPACITY_CACHE.clear();
        CullingState.OPACITY_CACHE.put(key, ((secEpoch + 1L) << 32) | (opaque ? 1L : 2L));
        return opaque;
    }

    private Raycaster() {
    }
}
