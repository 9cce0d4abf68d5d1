// Stand-in for Minecraft's BlockEntityRenderDispatcher: the renderer of each block-entity type.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BeaconBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BlockEntityRenderDispatcher {
    private final BlockEntityRenderer<BlockEntity, Object> modelRenderer = new BlockEntityRenderer<>() {
    };
    private final BlockEntityRenderer<BlockEntity, Object> beaconRenderer = new BlockEntityRenderer<>() {
        @Override
        public boolean shouldRenderOffScreen() {
            return true;
        }
    };

    public BlockEntityRenderer<BlockEntity, Object> getRenderer(BlockEntity blockEntity) {
        return blockEntity instanceof BeaconBlockEntity ? beaconRenderer : modelRenderer;
    }
}
