// Stand-in for Blaze3D's RenderPipeline: shaders, layouts, vertex bindings and fixed state of a draw.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.shaders.ShaderDefines;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.Identifier;

public final class RenderPipeline {
    private final Identifier location;
    private final Identifier vertexShader;
    private final Identifier fragmentShader;
    private final List<BindGroupLayout> bindGroupLayouts;
    private final VertexFormat[] vertexFormatBindings;
    private final PrimitiveTopology primitiveTopology;
    private final DepthStencilState depthStencilState;
    private final ColorTargetState[] colorTargetStates;
    private final PolygonMode polygonMode;
    private final boolean cull;
    private final ShaderDefines shaderDefines;

    private RenderPipeline(Builder b) {
        this.location = Objects.requireNonNull(b.location, "location");
        this.vertexShader = Objects.requireNonNull(b.vertexShader, "vertex shader");
        this.fragmentShader = Objects.requireNonNull(b.fragmentShader, "fragment shader");
        this.bindGroupLayouts = List.copyOf(b.bindGroupLayouts);
        this.vertexFormatBindings = b.vertexFormatBindings.clone();
        this.primitiveTopology = b.primitiveTopology;
        this.depthStencilState = b.depthStencilState;
        this.colorTargetStates = b.colorTargetStates.clone();
        this.polygonMode = b.polygonMode;
        this.cull = b.cull;
        this.shaderDefines = new ShaderDefines(Collections.unmodifiableMap(new LinkedHashMap<>(b.defines)),
                Collections.unmodifiableSet(new LinkedHashSet<>(b.flags)));
    }

    public static Builder builder() {
        return new Builder();
    }

    public Identifier getLocation() {
        return location;
    }

    public Identifier getVertexShader() {
        return vertexShader;
    }

    public Identifier getFragmentShader() {
        return fragmentShader;
    }

    public List<BindGroupLayout> getBindGroupLayouts() {
        return bindGroupLayouts;
    }

    /** Indexed by binding slot. */
    public VertexFormat[] getVertexFormatBindings() {
        return vertexFormatBindings;
    }

    public PrimitiveTopology getPrimitiveTopology() {
        return primitiveTopology;
    }

    /** Null when the pipeline neither tests nor writes depth. */
    public DepthStencilState getDepthStencilState() {
        return depthStencilState;
    }

    /** Indexed by colour target; unused slots are null. */
    public ColorTargetState[] getColorTargetStates() {
        return colorTargetStates;
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    public boolean isCull() {
        return cull;
    }

    public ShaderDefines getShaderDefines() {
        return shaderDefines;
    }

    @Override
    public String toString() {
        return location.toString();
    }

    public static final class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        private VertexFormat[] vertexFormatBindings = new VertexFormat[0];
        private PrimitiveTopology primitiveTopology = PrimitiveTopology.TRIANGLES;
        private DepthStencilState depthStencilState;
        private ColorTargetState[] colorTargetStates = new ColorTargetState[0];
        private PolygonMode polygonMode = PolygonMode.FILL;
        private boolean cull = true;
        private final Map<String, String> defines = new LinkedHashMap<>();
        private final Set<String> flags = new LinkedHashSet<>();

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            bindGroupLayouts.add(layout);
            return this;
        }

        public Builder withVertexBinding(int slot, VertexFormat format) {
            if (slot >= vertexFormatBindings.length) vertexFormatBindings = Arrays.copyOf(vertexFormatBindings, slot + 1);
            vertexFormatBindings[slot] = format;
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.primitiveTopology = topology;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        public Builder withColorTargetState(int target, ColorTargetState state) {
            if (target >= colorTargetStates.length) colorTargetStates = Arrays.copyOf(colorTargetStates, target + 1);
            colorTargetStates[target] = state;
            return this;
        }

        public Builder withPolygonMode(PolygonMode mode) {
            this.polygonMode = mode;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withShaderDefine(String name, int value) {
            defines.put(name, Integer.toString(value));
            return this;
        }

        public Builder withShaderDefine(String name, float value) {
            defines.put(name, Float.toString(value));
            return this;
        }

        public Builder withShaderDefine(String flag) {
            flags.add(flag);
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline(this);
        }
    }
}
