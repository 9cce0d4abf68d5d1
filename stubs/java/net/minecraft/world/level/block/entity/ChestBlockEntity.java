// Stand-in for Minecraft's ChestBlockEntity: its lid opens and closes a tenth of the way each tick.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BlockEntity {
    private boolean open;
    private float openness;

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.CHEST, pos, state);
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    /** 0 closed, 1 open. */
    public float getOpenness() {
        return openness;
    }

    @Override
    public void tick() {
        openness = open ? Math.min(1.0F, openness + 0.1F) : Math.max(0.0F, openness - 0.1F);
    }
}
