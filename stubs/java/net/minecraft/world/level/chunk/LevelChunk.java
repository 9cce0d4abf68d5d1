// Stand-in for Minecraft's LevelChunk: a 16-wide column of 16x16x16 block sections, all air until set.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final Level level;
    private final int x, z;
    private final BlockState[][] sections;

    public LevelChunk(Level level, int x, int z) {
        this.level = level;
        this.x = x;
        this.z = z;
        this.sections = new BlockState[(level.getMaxY() + 1 - level.getMinY()) >> 4][];
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    private static int index(BlockPos pos) {
        return (pos.getY() & 15) << 8 | (pos.getZ() & 15) << 4 | pos.getX() & 15;
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState[] section = sections[(pos.getY() - level.getMinY()) >> 4];
        BlockState state = section == null ? null : section[index(pos)];
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** Sets a block and returns the one it replaced. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        int s = (pos.getY() - level.getMinY()) >> 4;
        if (sections[s] == null) sections[s] = new BlockState[4096];
        BlockState old = getBlockState(pos);
        sections[s][index(pos)] = state;
        return old;
    }

    /** Whether the section at that section y holds anything but air. */
    public boolean hasBlocks(int sectionY) {
        BlockState[] section = sections[sectionY - (level.getMinY() >> 4)];
        if (section != null) for (BlockState b : section) if (b != null && !b.isAir()) return true;
        return false;
    }
}
