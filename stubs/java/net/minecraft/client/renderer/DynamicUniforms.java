// Stand-in for Minecraft's DynamicUniforms: writes per-frame uniform blocks into transient memory.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vulkan.VulkanTransientMemory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4fc;

public class DynamicUniforms {
    /**
     * The ChunkSection block (std140): model-view matrix at 0, section origin x, y, z at 64, visibility at
     * 76, atlas width and height at 80.
     */
    private static final int CHUNK_SECTION_SIZE = 88;
    private static final int UNIFORM_ALIGNMENT = 256;

    public record ChunkSectionInfo(Matrix4fc modelView, int x, int y, int z, float visibility,
                                   int textureAtlasWidth, int textureAtlasHeight) {
    }

    private final ByteBuffer block = ByteBuffer.allocateDirect(CHUNK_SECTION_SIZE).order(ByteOrder.nativeOrder());

    /** One ChunkSection block per info, in order. */
    public GpuBufferSlice[] writeChunkSections(ChunkSectionInfo... infos) {
        VulkanTransientMemory memory = RenderSystem.getDevice().createCommandEncoder().transientMemory();
        GpuBufferSlice[] slices = new GpuBufferSlice[infos.length];
        for (int i = 0; i < infos.length; i++) {
            ChunkSectionInfo info = infos[i];
            block.clear();
            info.modelView().get(0, block);
            block.position(64);
            block.putInt(info.x()).putInt(info.y()).putInt(info.z()).putFloat(info.visibility());
            block.putInt(info.textureAtlasWidth()).putInt(info.textureAtlasHeight());
            block.flip();
            slices[i] = memory.uploadGpu(block, UNIFORM_ALIGNMENT, GpuBuffer.USAGE_UNIFORM);
        }
        return slices;
    }
}
