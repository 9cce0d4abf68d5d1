// Stand-in for Minecraft's CompiledSectionMesh: a compiled section's block entities and, per layer, where its
// uploaded vertices and indices landed.
package net.minecraft.client.renderer.chunk;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;

public class CompiledSectionMesh implements SectionMesh {
    public static final CompiledSectionMesh EMPTY = new CompiledSectionMesh(List.of());

    private final List<BlockEntity> blockEntities;
    private final Map<ChunkSectionLayer, long[]> offsets = new EnumMap<>(ChunkSectionLayer.class);

    public CompiledSectionMesh(List<BlockEntity> blockEntities) {
        this.blockEntities = blockEntities;
    }

    @Override
    public List<BlockEntity> getRenderableBlockEntities() {
        return blockEntities;
    }

    void setVertexOffset(ChunkSectionLayer layer, long offset) {
        offsets.computeIfAbsent(layer, l -> new long[2])[0] = offset;
    }

    void setIndexOffset(ChunkSectionLayer layer, long offset) {
        offsets.computeIfAbsent(layer, l -> new long[2])[1] = offset;
    }
}
