// Stand-in for Blaze3D's Vulkan command encoder: a ring of command pools, numbered submits and their waits.
package com.mojang.blaze3d.vulkan;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

/**
 * Submit n records into command pool n % ring size. Before the ring comes back to a pool, the submit that last
 * used it must have finished, so a submit waits for the one a ring's length before the next. The stand-in GPU
 * finishes a submit when it is waited for: its pool's recorded commands are executed and the pool is reset.
 */
public class VulkanCommandEncoder implements CommandEncoder {
    private static final long SUBMIT_TIMEOUT_NANOS = 10_000_000_000L;

    /** A pool that commands are recorded into between submits. */
    public static final class CommandPool {
        private final int slot;
        private long submitIndex = -1;
        private int recordedCommands;
        private long executedCommands;

        CommandPool(int slot) {
            this.slot = slot;
        }

        public int slot() {
            return slot;
        }

        public int recordedCommands() {
            return recordedCommands;
        }

        public long executedCommands() {
            return executedCommands;
        }

        public void record(int commands) {
            recordedCommands += commands;
        }

        void execute() {
            executedCommands += recordedCommands;
            recordedCommands = 0;
        }
    }

    private final GpuDevice device;
    private final VulkanTransientMemory transientMemory;
    private final CommandPool[] commandPools;
    private long submitIndex;
    private long completedIndex;

    // The ring size and the first submit index are the only 2s here (a mixin changes both).
    public VulkanCommandEncoder(GpuDevice device) {
        this.device = device;
        this.transientMemory = new VulkanTransientMemory(device);
        int ringSize = 2;
        this.commandPools = new CommandPool[ringSize];
        for (int i = 0; i < ringSize; i++) commandPools[i] = new CommandPool(i);
        // Numbering starts at the ring size; the submits "before" the first count as finished.
        this.submitIndex = 2;
        this.completedIndex = submitIndex - 1;
    }

    @Override
    public VulkanTransientMemory transientMemory() {
        return transientMemory;
    }

    @Override
    public void writeToBuffer(GpuBufferSlice destination, ByteBuffer data) {
        GpuBuffer buffer = destination.buffer();
        if ((buffer.usage() & GpuBuffer.USAGE_COPY_DST) == 0) {
            throw new IllegalStateException("Buffer " + buffer.label() + " is not a copy destination");
        }
        if (data.remaining() > destination.length()) {
            throw new IllegalArgumentException(data.remaining() + " bytes don't fit in a " + destination.length() + "-byte slice");
        }
        GpuBufferSlice staged = transientMemory.uploadStaging(data);
        buffer.write(destination.offset(), staged.buffer().read(staged.offset(), staged.length()));
        device.countUpload(buffer, buffer.usage(), staged.length());
    }

    @Override
    public RenderPass createRenderPass(Supplier<String> label) {
        return new RenderPass(device, this, label.get());
    }

    @Override
    public CommandPool currentCommandPool() {
        return commandPools[(int) (submitIndex % 2)];
    }

    @Override
    public void submit() {
        currentCommandPool().submitIndex = submitIndex;
        submitIndex++;
        // The next pool is free once the submit a ring's length back has finished.
        if (completedIndex < submitIndex - 2) awaitSubmitCompletion(submitIndex - 2, SUBMIT_TIMEOUT_NANOS);
    }

    @Override
    public boolean awaitSubmitCompletion(long index, long timeoutNanos) {
        // Not submitted yet: the stand-in GPU never gets it, so the wait times out.
        if (index >= submitIndex) return false;
        for (CommandPool pool : commandPools) {
            if (pool.submitIndex > completedIndex && pool.submitIndex <= index) pool.execute();
        }
        completedIndex = Math.max(completedIndex, index);
        return true;
    }

    public long submitIndex() {
        return submitIndex;
    }

    public long completedIndex() {
        return completedIndex;
    }
}
