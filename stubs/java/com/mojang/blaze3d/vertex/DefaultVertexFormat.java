// Stand-in for Blaze3D's DefaultVertexFormat: the vertex layouts of terrain (BLOCK) and entities (ENTITY).
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.GpuFormat;

public final class DefaultVertexFormat {
    /** 28 bytes: position, colour, texture uv, light uv. */
    public static final VertexFormat BLOCK = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("Color", GpuFormat.RGBA8_UNORM)
            .addAttribute("UV0", GpuFormat.RG32_FLOAT)
            .addAttribute("UV2", GpuFormat.RG16_SINT)
            .build();

    /** 36 bytes: position, colour, texture uv, overlay uv, light uv, normal. */
    public static final VertexFormat ENTITY = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("Color", GpuFormat.RGBA8_UNORM)
            .addAttribute("UV0", GpuFormat.RG32_FLOAT)
            .addAttribute("UV1", GpuFormat.RG16_SINT)
            .addAttribute("UV2", GpuFormat.RG16_SINT)
            .addAttribute("Normal", GpuFormat.RGBA8_SNORM)
            .build();

    /** 28 bytes: position, texture uv, colour, light uv. */
    public static final VertexFormat PARTICLE = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("UV0", GpuFormat.RG32_FLOAT)
            .addAttribute("Color", GpuFormat.RGBA8_UNORM)
            .addAttribute("UV2", GpuFormat.RG16_SINT)
            .build();

    private DefaultVertexFormat() {
    }
}
