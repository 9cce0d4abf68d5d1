// Stand-in for Blaze3D's polygon mode: filled or wireframe rasterisation.
package com.mojang.blaze3d.pipeline;

public enum PolygonMode {
    FILL,
    WIREFRAME
}
