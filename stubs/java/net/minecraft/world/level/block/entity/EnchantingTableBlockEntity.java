// Stand-in for Minecraft's EnchantingTableBlockEntity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Has no book animation or custom name, unlike Minecraft's.
 */
public class EnchantingTableBlockEntity extends BlockEntity {
    public EnchantingTableBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.ENCHANTING_TABLE, pos, state);
    }
}
