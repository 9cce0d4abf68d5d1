// Stand-in for Blaze3D's GpuBuffer: a buffer of the recording device; its bytes live in a ByteBuffer.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The bytes live in host memory and close only sets a flag, so read still returns them afterwards;
 * Blaze3D's buffers sit in device memory and are freed on close.
 */
public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_COPY_DST = 8;
    public static final int USAGE_COPY_SRC = 16;
    public static final int USAGE_VERTEX = 32;
    public static final int USAGE_INDEX = 64;
    public static final int USAGE_UNIFORM = 128;
    public static final int USAGE_INDIRECT = 512;

    private final String label;
    private final int usage;
    private final ByteBuffer storage;
    private boolean closed;

    public GpuBuffer(String label, int usage, long size) {
        this.label = label;
        this.usage = usage;
        this.storage = ByteBuffer.allocateDirect(Math.toIntExact(size)).order(ByteOrder.nativeOrder());
    }

    public String label() {
        return label;
    }

    public int usage() {
        return usage;
    }

    public long size() {
        return storage.capacity();
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size());
    }

    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0 || length < 0 || offset + length > size()) {
            throw new IndexOutOfBoundsException("Slice " + offset + "+" + length + " outside " + label + " (" + size() + " bytes)");
        }
        return new GpuBufferSlice(this, offset, length);
    }

    /** Device side: copies data's remaining bytes to offset, leaving data's position as it was. */
    public void write(long offset, ByteBuffer data) {
        if (closed) throw new IllegalStateException("Buffer " + label + " is closed");
        storage.duplicate().position(Math.toIntExact(offset)).put(data.duplicate());
    }

    /** Device side: a native-order view of length bytes at offset. */
    public ByteBuffer read(long offset, long length) {
        ByteBuffer view = storage.duplicate();
        view.position(Math.toIntExact(offset)).limit(Math.toIntExact(offset + length));
        return view.slice().order(ByteOrder.nativeOrder());
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
