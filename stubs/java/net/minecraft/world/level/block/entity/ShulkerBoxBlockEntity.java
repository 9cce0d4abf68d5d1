// Stand-in for Minecraft's ShulkerBoxBlockEntity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds no items and has no lid animation, unlike Minecraft's.
 */
public class ShulkerBoxBlockEntity extends BlockEntity {
    public ShulkerBoxBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.SHULKER_BOX, pos, state);
    }
}
