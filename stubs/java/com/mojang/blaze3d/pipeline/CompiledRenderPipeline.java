// Stand-in for Blaze3D's CompiledRenderPipeline: the recording device's compile result of a pipeline.
package com.mojang.blaze3d.pipeline;

public record CompiledRenderPipeline(RenderPipeline pipeline, boolean isValid) {
}
