// Stand-in for Minecraft's BlockEntityRenderer: draws one kind of block entity.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityRenderer<T extends BlockEntity, S> {
    /** Renderers whose drawing reaches far outside their block (beacon beams) answer true. */
    default boolean shouldRenderOffScreen() {
        return false;
    }

    /** Draws the block entity at the pose's origin (its block's corner). */
    default void render(T blockEntity, PoseStack poseStack, VertexConsumer buffer, int light, int overlay) {
    }
}
