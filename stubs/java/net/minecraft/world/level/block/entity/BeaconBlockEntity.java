// Stand-in for Minecraft's BeaconBlockEntity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps no levels, effects or beam, unlike Minecraft's beacon.
 */
public class BeaconBlockEntity extends BlockEntity {
    public BeaconBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BEACON, pos, state);
    }
}
