// Stand-in for Minecraft's ChunkSectionsToRender: a frame's prepared terrain draws, drawn layer by layer.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.EnumMap;
import java.util.List;

/** The draws' uniform uploaders take their ChunkSection slice from chunkSectionUniforms. */
public record ChunkSectionsToRender(EnumMap<ChunkSectionLayer, List<RenderPass.Draw<GpuBufferSlice[]>>> drawsPerLayer,
                                    GpuBufferSlice[] chunkSectionUniforms) {

    public void renderGroup(ChunkSectionLayer layer) {
        List<RenderPass.Draw<GpuBufferSlice[]>> draws = drawsPerLayer.get(layer);
        if (draws == null || draws.isEmpty()) return;
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(() -> "Section layer " + layer)) {
            pass.setPipeline(layer.pipeline());
            pass.drawMultipleIndexed(draws, null, null, List.of(), chunkSectionUniforms);
        }
    }
}
