// Stand-in for Blaze3D's VertexFormat: named attributes laid out one after another in a vertex.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.GpuFormat;

import java.util.ArrayList;
import java.util.List;

public final class VertexFormat {
    public record Attribute(String name, GpuFormat format, int offset) {
    }

    private final List<Attribute> attributes;
    private final int vertexSize;

    private VertexFormat(List<Attribute> attributes, int vertexSize) {
        this.attributes = attributes;
        this.vertexSize = vertexSize;
    }

    /** stride: bytes from one vertex to the next; 0 packs the attributes with no padding. */
    public static Builder builder(int stride) {
        return new Builder(stride);
    }

    public int getVertexSize() {
        return vertexSize;
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    /** Byte offset of the named attribute in a vertex, or -1 when the format has none. */
    public int offsetOf(String name) {
        for (Attribute attribute : attributes) {
            if (attribute.name().equals(name)) return attribute.offset();
        }
        return -1;
    }

    public static final class Builder {
        private final int stride;
        private final List<Attribute> attributes = new ArrayList<>();
        private int offset;

        private Builder(int stride) {
            this.stride = stride;
        }

        public Builder addAttribute(String name, GpuFormat format) {
            attributes.add(new Attribute(name, format, offset));
            offset += format.bytes;
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(List.copyOf(attributes), stride == 0 ? offset : stride);
        }
    }
}
