// Stand-in for Minecraft's RenderPipelines: the vanilla terrain pipelines.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    public static final RenderPipeline SOLID = terrain("solid", false, 0f);
    public static final RenderPipeline CUTOUT = terrain("cutout", false, 0.5f);
    public static final RenderPipeline TRANSLUCENT = terrain("translucent", true, 0f);
    public static final RenderPipeline TRIPWIRE = terrain("tripwire", true, 0.1f);

    private RenderPipelines() {
    }

    // alphaCutout 0 means no cutout.
    private static RenderPipeline terrain(String name, boolean blend, float alphaCutout) {
        RenderPipeline.Builder builder = RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("minecraft", "pipeline/" + name))
                .withVertexShader(Identifier.fromNamespaceAndPath("minecraft", "core/terrain"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("minecraft", "core/terrain"))
                .withBindGroupLayout(BindGroupLayouts.CHUNK_SECTION)
                .withVertexBinding(0, DefaultVertexFormat.BLOCK)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withDepthStencilState(new DepthStencilState(true, true))
                .withColorTargetState(0, new ColorTargetState(blend));
        if (alphaCutout > 0f) builder.withShaderDefine("ALPHA_CUTOUT", alphaCutout);
        return builder.build();
    }
}
