// Stand-in for Minecraft's BlockAndLightGetter: block states and light levels by position.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockAndLightGetter {
    BlockState getBlockState(BlockPos pos);

    int getBrightness(LightLayer layer, BlockPos pos);
}
