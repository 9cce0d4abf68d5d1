// Stand-in for Minecraft's BindGroupLayouts: the bind-group layouts vanilla pipelines declare.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.shaders.UniformType;

public final class BindGroupLayouts {
    /** A terrain section's block (see DynamicUniforms.writeChunkSections). */
    public static final BindGroupLayout CHUNK_SECTION = BindGroupLayout.builder()
            .withUniform("ChunkSection", UniformType.UNIFORM_BUFFER)
            .build();

    private BindGroupLayouts() {
    }
}
