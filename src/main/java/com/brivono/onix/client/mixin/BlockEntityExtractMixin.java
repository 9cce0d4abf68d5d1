package com.brivono.onix.client.mixin;

import com.brivono.onix.client.BlockEntityOcclusion;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Block-entity culling: asks {@link BlockEntityOcclusion#shouldCull} for each block entity the
 * extraction pass is about to take, once its renderer is known, and skips the ones it culls.
 */
@Mixin(LevelExtractor.class)
public abstract class BlockEntityExtractMixin {

    @Inject(method = "extractBlockEntity", at = @At("HEAD"), cancellable = true, require = 0)
    private void onyx$cullBlockEntity(BlockEntity blockEntity, BlockEntityRenderer<?, ?> renderer, CallbackInfo ci) {
        if (BlockEntityOcclusion.shouldCull(blockEntity, renderer)) ci.cancel();
    }
}
