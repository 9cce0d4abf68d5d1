// Stand-in for Blaze3D's CommandEncoder: records uploads and render passes and submits them.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;
import com.mojang.blaze3d.vulkan.VulkanTransientMemory;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

public interface CommandEncoder {
    VulkanTransientMemory transientMemory();

    /** Copies data's remaining bytes into the slice; the slice's buffer needs USAGE_COPY_DST. */
    void writeToBuffer(GpuBufferSlice destination, ByteBuffer data);

    RenderPass createRenderPass(Supplier<String> label);

    void submit();

    /** Waits for the submit of that index to finish; false if it did not within timeoutNanos. */
    boolean awaitSubmitCompletion(long index, long timeoutNanos);

    VulkanCommandEncoder.CommandPool currentCommandPool();
}
