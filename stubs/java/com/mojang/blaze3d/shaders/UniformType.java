// Stand-in for Blaze3D's UniformType: the kind of a uniform a bind-group layout declares.
package com.mojang.blaze3d.shaders;

public enum UniformType {
    UNIFORM_BUFFER
}
