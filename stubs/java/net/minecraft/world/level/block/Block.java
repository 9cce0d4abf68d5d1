// Stand-in for Minecraft's Block: a block type with the few properties the client stand-in needs.
package net.minecraft.world.level.block;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String name;
    private final boolean opaque;
    private final int lightEmission;
    private final BiFunction<BlockPos, BlockState, BlockEntity> blockEntity;
    private final BlockState defaultState = new BlockState(this);

    public Block(String name, boolean opaque, int lightEmission, BiFunction<BlockPos, BlockState, BlockEntity> blockEntity) {
        this.name = name;
        this.opaque = opaque;
        this.lightEmission = lightEmission;
        this.blockEntity = blockEntity;
    }

    public String getName() {
        return name;
    }

    public boolean isOpaque() {
        return opaque;
    }

    public int getLightEmission() {
        return lightEmission;
    }

    /** A new block entity for this block at pos, or null when it has none. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return blockEntity == null ? null : blockEntity.apply(pos, state);
    }

    /** Adds the effects this block has on an entity standing in it. */
    public void entityInside(BlockPos pos, Entity entity, InsideBlockEffectApplier effects) {
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    /** Whether the face of {@code state} towards {@code adjacentState} is hidden and not meshed. */
    public boolean skipRendering(BlockState state, BlockState adjacentState, Direction direction) {
        return false;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
