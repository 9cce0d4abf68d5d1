// Stand-in for Minecraft's BlockEntityRenderer: draws one kind of block entity.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityRenderer<T extends BlockEntity, S> {
    /** Renderers whose drawing reaches far outside their block (beacon beams) answer true. */
    default boolean shouldRenderOffScreen() {
        return false;
    }
}
