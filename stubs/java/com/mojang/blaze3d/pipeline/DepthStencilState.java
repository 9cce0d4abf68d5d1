// Stand-in for Blaze3D's DepthStencilState: a pipeline's depth test and depth write.
package com.mojang.blaze3d.pipeline;

public record DepthStencilState(boolean depthTest, boolean writeDepth) {
}
