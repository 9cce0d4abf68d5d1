// Stand-in for Minecraft's BlockState: one state per block, no properties.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public final class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    /**
     * Only Blocks.AIR counts here, unlike Minecraft, where cave air and void air are air too.
     */
    public boolean isAir() {
        return block == net.minecraft.world.level.block.Blocks.AIR;
    }

    public boolean canOcclude() {
        return block.isOpaque();
    }

    public boolean isSolidRender() {
        return block.isOpaque();
    }

    public int getLightEmission() {
        return block.getLightEmission();
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
