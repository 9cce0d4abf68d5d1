// Stand-in for Blaze3D's Vulkan transient memory: per-frame uploads bump-allocated from blocks.
package com.mojang.blaze3d.vulkan;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.GpuDevice;

import java.nio.ByteBuffer;

/**
 * Two current blocks: device memory for uploadGpu, staging memory for the copies of writeToBuffer. A full
 * block is left to the slices still pointing into it and a new one is allocated.
 */
public class VulkanTransientMemory {
    private static final long BLOCK_SIZE = 256 * 1024;
    private static final int GPU_BLOCK_USAGE = GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_INDEX
            | GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_INDIRECT | GpuBuffer.USAGE_COPY_SRC;

    private static final class Block {
        final boolean staging;
        GpuBuffer buffer;
        long used;

        Block(boolean staging) {
            this.staging = staging;
        }
    }

    private final GpuDevice device;
    private final Block gpu = new Block(false);
    private final Block staging = new Block(true);

    public VulkanTransientMemory(GpuDevice device) {
        this.device = device;
    }

    /** Uploads data's remaining bytes at an offset that is a multiple of alignment; usage is GpuBuffer.USAGE_*. */
    public GpuBufferSlice uploadGpu(ByteBuffer data, int alignment, int usage) {
        GpuBufferSlice slice = take(gpu, data, alignment);
        device.countUpload(slice.buffer(), usage, slice.length());
        return slice;
    }

    /** Stages data's remaining bytes for a copy into another buffer. */
    public GpuBufferSlice uploadStaging(ByteBuffer data) {
        return take(staging, data, 1);
    }

    private GpuBufferSlice take(Block block, ByteBuffer data, int alignment) {
        long size = data.remaining();
        long offset = (block.used + alignment - 1) / alignment * alignment;
        if (block.buffer == null || offset + size > block.buffer.size()) {
            block.buffer = allocateVulkanBlock(Math.max(BLOCK_SIZE, size), block.staging);
            offset = 0;
        }
        block.used = offset + size;
        block.buffer.write(offset, data);
        return block.buffer.slice(offset, size);
    }

    private GpuBuffer allocateVulkanBlock(long size, boolean staging) {
        return staging
                ? device.createBuffer(() -> "Staging memory block", GpuBuffer.USAGE_COPY_SRC, size)
                : device.createBuffer(() -> "Transient memory block", GPU_BLOCK_USAGE, size);
    }
}
