// Stand-in for Minecraft's ChunkSectionLayer: the terrain layers and the pipeline each draws with.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.renderer.RenderPipelines;

public enum ChunkSectionLayer {
    SOLID(RenderPipelines.SOLID),
    CUTOUT(RenderPipelines.CUTOUT),
    TRANSLUCENT(RenderPipelines.TRANSLUCENT),
    TRIPWIRE(RenderPipelines.TRIPWIRE);

    private final RenderPipeline pipeline;

    ChunkSectionLayer(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public RenderPipeline pipeline() {
        return pipeline;
    }
}
