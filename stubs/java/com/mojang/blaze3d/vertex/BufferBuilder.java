// Stand-in for Blaze3D's BufferBuilder: writes whole vertices of one format into a ByteBufferBuilder.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.PrimitiveTopology;

import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryUtil;

/**
 * Attributes are written as Position (3 floats), Color (RGBA bytes), UV0 (2 floats), UV1 and UV2 (2 shorts
 * each) and Normal (3 signed bytes); set calls for attributes the format lacks are ignored. Every attribute
 * of the format must be set before the next vertex is added.
 */
public class BufferBuilder implements VertexConsumer {
    private static final String[] ELEMENTS = {"Position", "Color", "UV0", "UV1", "UV2", "Normal"};
    private static final int POSITION = 0, COLOR = 1, UV0 = 2, UV1 = 3, UV2 = 4, NORMAL = 5;

    /** The written vertex data and how many vertices it holds. */
    public record Result(ByteBuffer vertexData, int vertexCount) {
    }

    private final ByteBufferBuilder buffer;
    private final VertexFormat format;
    private final PrimitiveTopology primitiveTopology;
    private final boolean entityFormat;
    private final int[] offsets = new int[ELEMENTS.length];
    private final int allElements;
    private int vertices;
    private long vertexPointer = -1L;
    // Bits (by ELEMENTS index) of the current vertex's attributes not yet written.
    private int elementsToFill;
    private boolean building = true;

    public BufferBuilder(ByteBufferBuilder buffer, PrimitiveTopology topology, VertexFormat format) {
        this.buffer = buffer;
        this.primitiveTopology = topology;
        this.format = format;
        this.entityFormat = format == DefaultVertexFormat.ENTITY;
        int all = 0;
        for (int k = 0; k < ELEMENTS.length; k++) {
            offsets[k] = format.offsetOf(ELEMENTS[k]);
            if (offsets[k] >= 0) all |= 1 << k;
        }
        this.allElements = all;
    }

    /** Ends the build: the bytes written and the vertex count. */
    public Result build() {
        if (!building) throw new IllegalStateException("Not building");
        endVertex();
        building = false;
        return new Result(buffer.take(), vertices);
    }

    private void endVertex() {
        if (vertices > 0 && elementsToFill != 0) {
            throw new IllegalStateException("Vertex " + (vertices - 1) + " is missing elements (mask " + elementsToFill + ")");
        }
    }

    // Address of the element in the current vertex, or -1 when the format lacks it.
    private long element(int k) {
        if (vertexPointer == -1L) throw new IllegalStateException("No vertex started");
        if (offsets[k] < 0) return -1L;
        elementsToFill &= ~(1 << k);
        return vertexPointer + offsets[k];
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (!building) throw new IllegalStateException("Not building");
        endVertex();
        vertexPointer = buffer.reserve(format.getVertexSize());
        vertices++;
        elementsToFill = allElements;
        long p = element(POSITION);
        if (p != -1L) putVec3f(p, x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        return setColor((a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF));
    }

    @Override
    public VertexConsumer setColor(int argb) {
        long p = element(COLOR);
        if (p != -1L) putRgba(p, argb);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        long p = element(UV0);
        if (p != -1L) {
            MemoryUtil.memPutFloat(p, u);
            MemoryUtil.memPutFloat(p + 4L, v);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        long p = element(UV1);
        if (p != -1L) putPackedUv(p, (u & 0xFFFF) | v << 16);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        long p = element(UV2);
        if (p != -1L) putPackedUv(p, (u & 0xFFFF) | v << 16);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        long p = element(NORMAL);
        if (p != -1L) putNormals(p, x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        // No vertex format here carries a line width.
        return this;
    }

    private static void putVec3f(long pos, float x, float y, float z) {
        MemoryUtil.memPutFloat(pos, x);
        MemoryUtil.memPutFloat(pos + 4L, y);
        MemoryUtil.memPutFloat(pos + 8L, z);
    }

    // Bytes in R, G, B, A order from an argb int.
    private static void putRgba(long pos, int argb) {
        MemoryUtil.memPutByte(pos, (byte) (argb >> 16));
        MemoryUtil.memPutByte(pos + 1L, (byte) (argb >> 8));
        MemoryUtil.memPutByte(pos + 2L, (byte) argb);
        MemoryUtil.memPutByte(pos + 3L, (byte) (argb >>> 24));
    }

    // Two shorts: the low 16 bits, then the high 16 bits.
    private static void putPackedUv(long pos, int packedUv) {
        MemoryUtil.memPutShort(pos, (short) packedUv);
        MemoryUtil.memPutShort(pos + 2L, (short) (packedUv >>> 16));
    }

    private static void putNormals(long pos, float x, float y, float z) {
        MemoryUtil.memPutByte(pos, normalByte(x));
        MemoryUtil.memPutByte(pos + 1L, normalByte(y));
        MemoryUtil.memPutByte(pos + 2L, normalByte(z));
    }

    private static byte normalByte(float f) {
        return (byte) (int) (Math.max(-1f, Math.min(1f, f)) * 127f);
    }
}
