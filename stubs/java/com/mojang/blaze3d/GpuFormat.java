// Stand-in for Blaze3D's GpuFormat: the data formats of vertex attributes, with their size in bytes.
package com.mojang.blaze3d;

public enum GpuFormat {
    RGB32_FLOAT(12),
    RG32_FLOAT(8),
    RGBA8_UNORM(4),
    // Three signed bytes and one byte of padding (vertex normals).
    RGBA8_SNORM(4),
    RG16_SINT(4),
    RGB16_UNORM(6),
    RG16_UNORM(4),
    RG8_UINT(2);

    public final int bytes;

    GpuFormat(int bytes) {
        this.bytes = bytes;
    }
}
