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

    /** Applies the queued block changes; returns how many were applied. */
    public int runLightUpdates() {
        int n = pendingPositions.size();
        for (BlockPos pos : pendingPositions) {
            boolean emits = level.getBlockState(pos).getLightEmission() > 0;
            if (emits && sources.add(pos.asLong())) sourcePositions.add(pos);
            else if (!emits && sources.remove(pos.asLong())) sourcePositions.remove(pos);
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
