// Stand-in for Minecraft's TheEndPortalBlockEntity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Only the constructor; Minecraft's class also decides which faces render.
 */
public class TheEndPortalBlockEntity extends BlockEntity {
    public TheEndPortalBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.END_PORTAL, pos, state);
    }
}
