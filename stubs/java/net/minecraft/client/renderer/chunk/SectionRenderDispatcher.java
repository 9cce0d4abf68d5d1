// Stand-in for Minecraft's SectionRenderDispatcher: the render sections of the level, their compile task queue
// and the shared buffers their meshes are uploaded into.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.vertex.UberGpuBuffer;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import net.minecraft.client.SectionUpdateTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DynamicUniforms;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.joml.Matrix4fc;

public class SectionRenderDispatcher {
    private final ClientLevel level;
    private final SectionTaskDynamicQueue queue = new SectionTaskDynamicQueue();
    private final Long2ObjectOpenHashMap<RenderSection> sections = new Long2ObjectOpenHashMap<>();
    // Per layer; vertex allocations align to 112 bytes, a whole number of 16- and of 28-byte vertices.
    private final EnumMap<ChunkSectionLayer, UberGpuBuffer<RenderSection>> vertexBuffers = new EnumMap<>(ChunkSectionLayer.class);
    private final EnumMap<ChunkSectionLayer, UberGpuBuffer<RenderSection>> indexBuffers = new EnumMap<>(ChunkSectionLayer.class);

    public SectionRenderDispatcher(ClientLevel level) {
        this.level = level;
        for (ChunkSectionLayer layer : ChunkSectionLayer.values()) {
            vertexBuffers.put(layer, new UberGpuBuffer<>(layer + " vertices", GpuBuffer.USAGE_VERTEX, 1 << 20, 112));
            indexBuffers.put(layer, new UberGpuBuffer<>(layer + " indices", GpuBuffer.USAGE_INDEX, 1 << 18, 4));
        }
    }

    public RenderSection getSection(int x, int y, int z) {
        return sections.get(SectionPos.asLong(x, y, z));
    }

    /** The section at these section coordinates; a new one is dirty when its blocks are not all air. */
    public RenderSection getOrCreateSection(int x, int y, int z) {
        return sections.computeIfAbsent(SectionPos.asLong(x, y, z), k -> {
            RenderSection section = new RenderSection(new BlockPos(x << 4, y << 4, z << 4));
            LevelChunk chunk = level.getChunkSource().getChunk(x, z);
            if (chunk != null && chunk.hasBlocks(y)) section.dirtyState().setDirty(false);
            return section;
        });
    }

    /** Runs up to max queued compile tasks. */
    public void runTasks(int max) {
        for (int i = 0; i < max; i++) {
            Runnable task = queue.poll();
            if (task == null) return;
            task.run();
        }
    }

    /** The terrain draws of one layer over these sections, adding each drawn section's uniform info. */
    public List<RenderPass.Draw<GpuBufferSlice[]>> draws(ChunkSectionLayer layer, List<RenderSection> visible, int stride,
            Matrix4fc modelView, List<DynamicUniforms.ChunkSectionInfo> infos) {
        return new ArrayList<>();
    }

    public class RenderSection {
        private final BlockPos origin;
        private final SectionUpdateTracker.SectionDirtyState dirtyState = new SectionUpdateTracker.SectionDirtyState();
        private SectionMesh sectionMesh = CompiledSectionMesh.EMPTY;

        RenderSection(BlockPos origin) {
            this.origin = origin;
        }

        public BlockPos getRenderOrigin() {
            return origin;
        }

        public SectionUpdateTracker.SectionDirtyState dirtyState() {
            return dirtyState;
        }

        public boolean isDirtyFromPlayer() {
            return dirtyState.isDirtyFromPlayer();
        }

        public SectionMesh getSectionMesh() {
            return sectionMesh;
        }

        /** Swaps in a new mesh and returns the one it replaced. */
        public SectionMesh setSectionMesh(SectionMesh mesh) {
            SectionMesh old = sectionMesh;
            sectionMesh = mesh;
            return old;
        }

        /** Queues a rebuild of this section from the region's blocks. */
        public void compileAsync(RenderSectionRegion region) {
            dirtyState.setNotDirty();
            queue.add(() -> compile(region));
        }

        private void compile(RenderSectionRegion region) {
            List<BlockEntity> blockEntities = new ArrayList<>();
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++) {
                        BlockEntity be = region.getBlockEntity(pos.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z));
                        if (be != null) blockEntities.add(be);
                    }
            setSectionMesh(new CompiledSectionMesh(blockEntities));
        }

        /** Uploads a compiled layer: vertices, then indices. */
        public void addSectionBuffersToUberBuffer(ChunkSectionLayer layer, CompiledSectionMesh mesh, ByteBuffer vertices,
                ByteBuffer indices) {
            UberGpuBuffer<RenderSection> vertexBuffer = vertexBuffers.get(layer), indexBuffer = indexBuffers.get(layer);
            vertexBuffer.addAllocation(this, (id, offset) -> mesh.setVertexOffset(layer, offset), vertices);
            indexBuffer.addAllocation(this, (id, offset) -> mesh.setIndexOffset(layer, offset), indices);
        }
    }
}
