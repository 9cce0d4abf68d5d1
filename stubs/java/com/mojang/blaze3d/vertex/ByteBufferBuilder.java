// Stand-in for Blaze3D's ByteBufferBuilder: a growing block of native memory that vertices are written into.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.lwjgl.system.MemoryUtil;

public class ByteBufferBuilder implements AutoCloseable {
    private long pointer;
    private long capacity;
    private long writeOffset;

    public ByteBufferBuilder(int initialCapacity) {
        this.capacity = Math.max(initialCapacity, 64);
        this.pointer = MemoryUtil.nmemAlloc(capacity);
        if (pointer == 0L) throw new OutOfMemoryError("Failed to allocate " + capacity + " bytes");
    }

    /** Takes bytes (zeroed) at the end of the written data and returns their address. */
    public long reserve(int bytes) {
        long offset = writeOffset;
        long needed = offset + bytes;
        if (needed > capacity) {
            long grown = Math.max(capacity * 2, needed);
            long moved = MemoryUtil.nmemRealloc(pointer, grown);
            if (moved == 0L) throw new OutOfMemoryError("Failed to grow to " + grown + " bytes");
            pointer = moved;
            capacity = grown;
        }
        writeOffset = needed;
        MemoryUtil.memSet(pointer + offset, 0, bytes);
        return pointer + offset;
    }

    /** Copies out everything written since the last take and starts over. */
    public ByteBuffer take() {
        ByteBuffer out = ByteBuffer.allocateDirect(Math.toIntExact(writeOffset)).order(ByteOrder.nativeOrder());
        MemoryUtil.memCopy(pointer, MemoryUtil.memAddress(out), writeOffset);
        writeOffset = 0;
        return out;
    }

    @Override
    public void close() {
        if (pointer != 0L) {
            MemoryUtil.nmemFree(pointer);
            pointer = 0L;
        }
    }
}
