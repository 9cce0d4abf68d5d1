package com.brivono.onix.client.mixin;

import com.brivono.onix.client.OnixConfig;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Cull leaf faces shared between adjacent leaves blocks.
 *
 * <p>When {@code leafCulling} is on, {@code LeavesBlock.skipRendering} reports a face as hidden whenever the
 * neighbour is any leaves block; otherwise vanilla's check runs untouched.
 */
@Mixin(LeavesBlock.class)
public abstract class LeavesCullingMixin {

    /**
     * At HEAD and cancellable: setting a return value skips vanilla's check, and leaving it unset
     * falls through to vanilla.
     */
    @Inject(method = "skipRendering", at = @At("HEAD"), cancellable = true, require = 0)
    private void onix$cullInnerLeafFaces(BlockState state, BlockState adjacentState, Direction direction,
                                         CallbackInfoReturnable<Boolean> cir) {
        if (!OnixConfig.leafCulling) return; // baseline path passes through untouched
        // Cull against ANY leaves neighbour, not only the same block type.
        if (adjacentState.getBlock() instanceof LeavesBlock) {
            cir.setReturnValue(true);
        }
    }
}
