// Stand-in for Minecraft's LeavesBlock.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class LeavesBlock extends Block {
    public LeavesBlock(String name) {
        super(name, false, 0, null);
    }

    /** Leaves draw every face, also between two leaves blocks, as fancy leaves do. */
    @Override
    public boolean skipRendering(BlockState state, BlockState adjacentState, Direction direction) {
        return super.skipRendering(state, adjacentState, direction);
    }
}
