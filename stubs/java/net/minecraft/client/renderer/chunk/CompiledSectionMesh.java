// Stand-in for Minecraft's CompiledSectionMesh: a compiled section's block entities and, per layer, where its
// uploaded vertices and indices landed and how many indices it draws.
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

    private long[] of(ChunkSectionLayer layer) {
        return offsets.computeIfAbsent(layer, l -> new long[3]);
    }

    void setVertexOffset(ChunkSectionLayer layer, long offset) {
        of(layer)[0] = offset;
    }

    void setIndexOffset(ChunkSectionLayer layer, long offset) {
        of(layer)[1] = offset;
    }

    void setIndexCount(ChunkSectionLayer layer, int count) {
        of(layer)[2] = count;
    }

    public long vertexOffset(ChunkSectionLayer layer) {
        return of(layer)[0];
    }

    public long indexOffset(ChunkSectionLayer layer) {
        return of(layer)[1];
    }

    /** Six a meshed face; 0 when the layer has nothing in this section. */
    public int indexCount(ChunkSectionLayer layer) {
        long[] data = offsets.get(layer);
        return data == null ? 0 : (int) data[2];
    }
}
