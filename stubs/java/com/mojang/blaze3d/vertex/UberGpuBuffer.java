// Stand-in for Blaze3D's UberGpuBuffer: one device buffer shared by many allocations (e.g. section meshes).
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Allocations start at multiples of the alignment (a vertex arena aligns to its vertex stride, so an offset
 * divided by the stride is a base vertex). When nothing fits, the buffer is replaced by one twice the size
 * holding the same bytes at the same offsets.
 */
public class UberGpuBuffer<T> {
    /** Told where an allocation's bytes landed in the buffer. */
    @FunctionalInterface
    public interface UploadCallback<T> {
        void uploaded(T id, long offset);
    }

    private final GpuDevice device;
    private final String label;
    private final int alignment;
    private GpuBuffer buffer;
    // Free ranges: offset to length.
    private final TreeMap<Long, Long> free = new TreeMap<>();
    // Allocations: id to {offset, length}.
    private final Map<T, long[]> allocations = new HashMap<>();

    public UberGpuBuffer(String label, int usage, long initialSize, int alignment) {
        this.device = RenderSystem.getDevice();
        this.label = label;
        this.alignment = alignment;
        this.buffer = device.createBuffer(() -> label, usage | GpuBuffer.USAGE_COPY_DST, initialSize);
        free.put(0L, initialSize);
    }

    public GpuBuffer getGpuBuffer() {
        return buffer;
    }

    /**
     * Uploads data's remaining bytes (replacing id's earlier allocation) and calls back with their offset.
     * Returns true when the buffer had to be replaced by a bigger one.
     */
    public boolean addAllocation(T id, UploadCallback<T> callback, ByteBuffer data) {
        removeAllocation(id);
        long size = data.remaining();
        boolean resized = false;
        long offset;
        while ((offset = place(size)) < 0) {
            grow();
            resized = true;
        }
        allocations.put(id, new long[]{offset, size});
        device.createCommandEncoder().writeToBuffer(buffer.slice(offset, size), data);
        callback.uploaded(id, offset);
        return resized;
    }

    public void removeAllocation(T id) {
        long[] range = allocations.remove(id);
        if (range != null) release(range[0], range[1]);
    }

    // First fit; -1 when no free range holds size bytes at an aligned offset.
    private long place(long size) {
        for (Map.Entry<Long, Long> range : free.entrySet()) {
            long start = range.getKey(), end = start + range.getValue();
            long offset = (start + alignment - 1) / alignment * alignment;
            if (offset + size <= end) {
                free.remove(start);
                if (offset > start) free.put(start, offset - start);
                if (end > offset + size) free.put(offset + size, end - offset - size);
                return offset;
            }
        }
        return -1;
    }

    private void release(long offset, long size) {
        if (size == 0) return;
        Map.Entry<Long, Long> before = free.floorEntry(offset);
        if (before != null && before.getKey() + before.getValue() == offset) {
            free.remove(before.getKey());
            offset = before.getKey();
            size += before.getValue();
        }
        Long after = free.remove(offset + size);
        if (after != null) size += after;
        free.put(offset, size);
    }

    private void grow() {
        long oldSize = buffer.size();
        GpuBuffer bigger = device.createBuffer(() -> label, buffer.usage(), oldSize * 2);
        bigger.write(0, buffer.read(0, oldSize));
        buffer.close();
        buffer = bigger;
        release(oldSize, oldSize);
    }
}
