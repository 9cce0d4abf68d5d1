// Stand-in for Blaze3D's PrimitiveTopology: how a pipeline's vertices form primitives.
package com.mojang.blaze3d;

public enum PrimitiveTopology {
    TRIANGLES,
    QUADS,
    LINES
}
