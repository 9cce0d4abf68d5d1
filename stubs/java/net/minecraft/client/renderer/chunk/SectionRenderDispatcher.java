// Stand-in for Minecraft's SectionRenderDispatcher: the render sections of the level, their compile task queue
// and the shared buffers their meshes are uploaded into.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.UberGpuBuffer;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import net.minecraft.client.SectionUpdateTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DynamicUniforms;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HalfTransparentBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.joml.Matrix4fc;
import org.lwjgl.system.MemoryUtil;

public class SectionRenderDispatcher {
    /** 28-byte BLOCK vertices; indices are ints, six a quad. */
    private static final int BLOCK_VERTEX_SIZE = 28;
    /** Width and height given to the terrain shaders; there is no texture atlas here. */
    private static final int ATLAS_SIZE = 1024;
    // Per direction (Direction order) the four corners of a face of the unit cube, as x, y, z.
    private static final int[][] FACE_CORNERS = {
        {0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1}, {0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0},
        {1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0}, {0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1},
        {0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1}, {1, 1, 1, 1, 0, 1, 1, 0, 0, 1, 1, 0}};
    private static final float[] CORNER_UV = {0, 0, 0, 1, 1, 1, 1, 0};

    private final ClientLevel level;
    private final SectionTaskDynamicQueue queue = new SectionTaskDynamicQueue();
    private final Long2ObjectOpenHashMap<RenderSection> sections = new Long2ObjectOpenHashMap<>();
    // Per layer; vertex allocations align to the vertex size, index allocations to an int.
    private final EnumMap<ChunkSectionLayer, UberGpuBuffer<RenderSection>> vertexBuffers = new EnumMap<>(ChunkSectionLayer.class);
    private final EnumMap<ChunkSectionLayer, UberGpuBuffer<RenderSection>> indexBuffers = new EnumMap<>(ChunkSectionLayer.class);

    public SectionRenderDispatcher(ClientLevel level) {
        this.level = level;
        for (ChunkSectionLayer layer : ChunkSectionLayer.values()) {
            vertexBuffers.put(layer, new UberGpuBuffer<>(layer + " vertices", GpuBuffer.USAGE_VERTEX, 1 << 20, BLOCK_VERTEX_SIZE));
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
        List<RenderPass.Draw<GpuBufferSlice[]>> draws = new ArrayList<>();
        GpuBuffer vertices = vertexBuffers.get(layer).getGpuBuffer(), indices = indexBuffers.get(layer).getGpuBuffer();
        for (RenderSection section : visible) {
            if (!(section.getSectionMesh() instanceof CompiledSectionMesh mesh) || mesh.indexCount(layer) == 0) continue;
            BlockPos origin = section.getRenderOrigin();
            int info = infos.size();
            infos.add(new DynamicUniforms.ChunkSectionInfo(modelView, origin.getX(), origin.getY(), origin.getZ(), 1.0F,
                    ATLAS_SIZE, ATLAS_SIZE));
            draws.add(new RenderPass.Draw<>(0, vertices, indices, IndexType.INT, (int) (mesh.indexOffset(layer) / 4),
                    mesh.indexCount(layer), (int) (mesh.vertexOffset(layer) / stride),
                    (slices, uploader) -> uploader.upload("ChunkSection", slices[info])));
        }
        return draws;
    }

    /** The layer a block's faces are meshed into; null for blocks drawn by their block entity's renderer. */
    private static ChunkSectionLayer layerOf(Block block) {
        if (block instanceof LeavesBlock) return ChunkSectionLayer.CUTOUT;
        if (block instanceof HalfTransparentBlock) return ChunkSectionLayer.TRANSLUCENT;
        // Only leaves, half-transparent blocks and opaque blocks get a layer in this stub, so any
        // other block gets no faces. Minecraft picks each block's layer from its render type.
        return block.isOpaque() ? ChunkSectionLayer.SOLID : null;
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
            // The task runs later, on whichever thread calls runTasks. Minecraft hands section
            // compiles to background worker threads instead.
            queue.add(() -> compile(region));
        }

        /** Meshes the section: a face is left out against an occluding neighbour or when skipRendering says so. */
        private void compile(RenderSectionRegion region) {
            List<BlockEntity> blockEntities = new ArrayList<>();
            EnumMap<ChunkSectionLayer, ByteBufferBuilder> meshes = new EnumMap<>(ChunkSectionLayer.class);
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++) {
                        BlockEntity be = region.getBlockEntity(pos.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z));
                        if (be != null) blockEntities.add(be);
                        BlockState state = region.getBlockState(pos);
                        ChunkSectionLayer layer = layerOf(state.getBlock());
                        if (layer == null) continue;
                        for (Direction direction : Direction.values()) {
                            BlockPos next = pos.relative(direction);
                            BlockState adjacent = region.getBlockState(next);
                            if (adjacent.canOcclude() || state.getBlock().skipRendering(state, adjacent, direction)) continue;
                            int light = LightCoordsUtil.getLightCoords(region.level(), next);
                            ByteBufferBuilder mesh = meshes.computeIfAbsent(layer, l -> new ByteBufferBuilder(4096));
                            int[] corners = FACE_CORNERS[direction.ordinal()];
                            // Each face becomes one full-cube quad with a white colour and corner
                            // UVs of 0 to 1. Minecraft builds the faces from each block's baked
                            // model and also meshes fluids.
                            for (int c = 0; c < 4; c++) {
                                long p = mesh.reserve(BLOCK_VERTEX_SIZE);
                                MemoryUtil.memPutFloat(p, x + corners[c * 3]);
                                MemoryUtil.memPutFloat(p + 4, y + corners[c * 3 + 1]);
                                MemoryUtil.memPutFloat(p + 8, z + corners[c * 3 + 2]);
                                MemoryUtil.memPutInt(p + 12, -1);
                                MemoryUtil.memPutFloat(p + 16, CORNER_UV[c * 2]);
                                MemoryUtil.memPutFloat(p + 20, CORNER_UV[c * 2 + 1]);
                                MemoryUtil.memPutShort(p + 24, (short) (light & 0xFFFF));
                                MemoryUtil.memPutShort(p + 26, (short) (light >>> 16));
                            }
                        }
                    }
            CompiledSectionMesh compiled = new CompiledSectionMesh(blockEntities);
            for (ChunkSectionLayer layer : ChunkSectionLayer.values()) {
                ByteBufferBuilder mesh = meshes.get(layer);
                if (mesh == null) {
                    vertexBuffers.get(layer).removeAllocation(this);
                    indexBuffers.get(layer).removeAllocation(this);
                    continue;
                }
                ByteBuffer vertices = mesh.take();
                mesh.close();
                int quads = vertices.remaining() / BLOCK_VERTEX_SIZE / 4;
                ByteBuffer indices = ByteBuffer.allocateDirect(quads * 24).order(ByteOrder.nativeOrder());
                for (int q = 0; q < quads; q++) {
                    int v = q * 4;
                    // Translucent quads keep the order they were meshed in here. Minecraft sorts
                    // translucent faces back to front from the camera.
                    indices.putInt(v).putInt(v + 1).putInt(v + 2).putInt(v + 2).putInt(v + 3).putInt(v);
                }
                compiled.setIndexCount(layer, quads * 6);
                addSectionBuffersToUberBuffer(layer, compiled, vertices, indices.flip());
            }
            setSectionMesh(compiled);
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
