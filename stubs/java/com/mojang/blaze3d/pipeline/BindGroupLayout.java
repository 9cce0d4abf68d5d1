// Stand-in for Blaze3D's BindGroupLayout: the named uniforms a pipeline expects to be bound.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.shaders.UniformType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BindGroupLayout {
    private final Map<String, UniformType> uniforms;

    private BindGroupLayout(Map<String, UniformType> uniforms) {
        this.uniforms = uniforms;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Uniform names to types, in declaration order. */
    public Map<String, UniformType> uniforms() {
        return uniforms;
    }

    public static final class Builder {
        private final Map<String, UniformType> uniforms = new LinkedHashMap<>();

        public Builder withUniform(String name, UniformType type) {
            uniforms.put(name, type);
            return this;
        }

        public BindGroupLayout build() {
            return new BindGroupLayout(Collections.unmodifiableMap(new LinkedHashMap<>(uniforms)));
        }
    }
}
