// Stand-in for Minecraft's LevelLightEngine: sky light from open sky above, block light from
// emitting blocks falling off by one per block of distance. Block changes are queued and take
// effect when the light updates run.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

public class LevelLightEngine {
    /** The most light a source gives, and so the farthest its light reaches. */
    private static final int MAX_LIGHT = 15;
    private final Level level;
    private final LongOpenHashSet sources = new LongOpenHashSet();
    private final List<BlockPos> sourcePositions = new ArrayList<>();
    private final List<BlockPos> pendingPositions = new ArrayList<>();

    public LevelLightEngine(Level level) {
        this.level = level;
    }

    public void checkBlock(BlockPos pos) {
        pendingPositions.add(pos.immutable());
    }

    /**
     * Applies the queued block changes and tells the level of each section whose light they can have changed:
     * the sky light of the column below a changed block, the block light within reach of an added or removed
     * source. Returns how many changes were applied.
     */
    public int runLightUpdates() {
        int n = pendingPositions.size();
        for (BlockPos pos : pendingPositions) {
            int x = pos.getX() >> 4, z = pos.getZ() >> 4;
            for (int y = level.getMinY() >> 4; y <= pos.getY() >> 4; y++) level.onSectionLightChanged(x, y, z);
            boolean emits = level.getBlockState(pos).getLightEmission() > 0;
            boolean added = emits && sources.add(pos.asLong()), removed = !emits && sources.remove(pos.asLong());
            if (added) sourcePositions.add(pos);
            else if (removed) sourcePositions.remove(pos);
            if (added || removed) {
                for (int sx = (pos.getX() - MAX_LIGHT) >> 4; sx <= (pos.getX() + MAX_LIGHT) >> 4; sx++)
                    for (int sy = (pos.getY() - MAX_LIGHT) >> 4; sy <= (pos.getY() + MAX_LIGHT) >> 4; sy++)
                        for (int sz = (pos.getZ() - MAX_LIGHT) >> 4; sz <= (pos.getZ() + MAX_LIGHT) >> 4; sz++)
                            level.onSectionLightChanged(sx, sy, sz);
            }
        }
        pendingPositions.clear();
        return n;
    }

    public int getLightValue(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            for (int y = pos.getY() + 1; y <= level.getMaxY(); y++) {
                if (level.getBlockState(p.set(pos.getX(), y, pos.getZ())).canOcclude()) return 0;
            }
            return 15;
        }
        int light = 0;
        for (BlockPos s : sourcePositions) {
            int d = Math.abs(s.getX() - pos.getX()) + Math.abs(s.getY() - pos.getY()) + Math.abs(s.getZ() - pos.getZ());
            light = Math.max(light, level.getBlockState(s).getLightEmission() - d);
        }
        return light;
    }
}
