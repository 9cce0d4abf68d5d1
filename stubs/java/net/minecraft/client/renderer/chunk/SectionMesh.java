// Stand-in for Minecraft's SectionMesh: what a compiled render section holds.
package net.minecraft.client.renderer.chunk;

import java.util.List;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface SectionMesh {
    List<BlockEntity> getRenderableBlockEntities();
}
