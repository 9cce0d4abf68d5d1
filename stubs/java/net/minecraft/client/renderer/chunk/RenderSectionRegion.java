// Stand-in for Minecraft's RenderSectionRegion: the blocks a section compile reads (here read straight from the level).
package net.minecraft.client.renderer.chunk;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public record RenderSectionRegion(ClientLevel level, BlockPos origin) {
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return level.getBlockEntity(pos);
    }
}
