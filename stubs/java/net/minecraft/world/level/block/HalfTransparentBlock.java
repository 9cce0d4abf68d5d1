// Stand-in for Minecraft's HalfTransparentBlock (glass): faces between two of the same block are hidden.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class HalfTransparentBlock extends Block {
    public HalfTransparentBlock(String name) {
        super(name, false, 0, null);
    }

    @Override
    public boolean skipRendering(BlockState state, BlockState adjacentState, Direction direction) {
        return adjacentState.getBlock() == this || super.skipRendering(state, adjacentState, direction);
    }
}
