// Stand-in for Blaze3D's RenderPass: checks each draw against the bound state and records it on the device.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.lwjgl.PointerBuffer;

/**
 * Checks each draw against the bound state and only counts it on the device, so nothing is drawn;
 * Blaze3D's render passes send their draws to the graphics backend.
 */
public class RenderPass implements AutoCloseable {
    /** One indexed draw; a null index buffer means the one passed to drawMultipleIndexed. */
    public record Draw<T>(int slot, GpuBuffer vertexBuffer, GpuBuffer indexBuffer, IndexType indexType,
                          int firstIndex, int indexCount, int baseVertex,
                          BiConsumer<T, UniformUploader> uniformUploaderConsumer) {
    }

    @FunctionalInterface
    public interface UniformUploader {
        void upload(String name, GpuBufferSlice buffer);
    }

    // Indexed indirect command: indexCount, instanceCount, firstIndex, baseVertex, firstInstance.
    private static final int INDIRECT_COMMAND_BYTES = 20;

    private final GpuDevice device;
    private final CommandEncoder encoder;
    private final String label;
    private final UniformUploader uploader = this::setUniform;
    private final Map<Integer, GpuBufferSlice> vertexBuffers = new HashMap<>();
    private final Map<String, GpuBufferSlice> uniforms = new HashMap<>();
    private RenderPipeline pipeline;
    private GpuBuffer indexBuffer;
    private IndexType indexType;
    private boolean closed;

    public RenderPass(GpuDevice device, CommandEncoder encoder, String label) {
        this.device = device;
        this.encoder = encoder;
        this.label = label;
    }

    /** Compiles the pipeline if needed; a pipeline that does not compile can't be bound. */
    public void setPipeline(RenderPipeline pipeline) {
        if (!device.precompilePipeline(pipeline).isValid()) {
            throw new IllegalStateException("Pipeline " + pipeline.getLocation() + " did not compile");
        }
        this.pipeline = pipeline;
    }

    public void setVertexBuffer(int slot, GpuBufferSlice buffer) {
        vertexBuffers.put(slot, buffer);
    }

    public void setIndexBuffer(GpuBuffer buffer, IndexType type) {
        this.indexBuffer = buffer;
        this.indexType = type;
    }

    public void setUniform(String name, GpuBufferSlice buffer) {
        uniforms.put(name, buffer);
    }

    /** Separate-array multi-draw: byte offsets into the index buffer, index counts and base vertices. */
    public void multiDrawIndexed(PointerBuffer offsets, IntBuffer counts, IntBuffer baseVertices, int count) {
        if (!device.hasSeparateArrayMultidraw()) {
            throw new UnsupportedOperationException("the " + device.backend() + " backend has no separate-array multidraw");
        }
        checkState();
        for (int i = 0; i < count; i++) {
            checkIndices(offsets.get(offsets.position() + i), counts.get(counts.position() + i));
        }
        record(count);
    }

    /** Draws count indexed indirect commands read from the slice. */
    public void drawIndexedIndirect(GpuBufferSlice commands, int count) {
        if (commands.length() < (long) count * INDIRECT_COMMAND_BYTES) {
            throw new IllegalArgumentException(count + " indirect commands don't fit in " + commands.length() + " bytes");
        }
        checkState();
        ByteBuffer data = commands.buffer().read(commands.offset(), commands.length());
        for (int i = 0; i < count; i++) {
            int at = i * INDIRECT_COMMAND_BYTES;
            checkIndices((long) data.getInt(at + 8) * indexType.bytes, data.getInt(at));
        }
        record(count);
    }

    /** One call per draw; each draw's uploader sets its uniforms first. */
    @SuppressWarnings("unchecked")
    public void drawMultipleIndexed(Collection<? extends Draw<?>> draws, GpuBuffer indexBuffer, IndexType indexType,
                                    Collection<String> dynamicUniforms, Object userData) {
        for (Draw<?> draw : draws) {
            setVertexBuffer(draw.slot(), draw.vertexBuffer().slice());
            if (draw.indexBuffer() != null) setIndexBuffer(draw.indexBuffer(), draw.indexType());
            else setIndexBuffer(indexBuffer, indexType);
            if (draw.uniformUploaderConsumer() != null) {
                ((BiConsumer<Object, UniformUploader>) draw.uniformUploaderConsumer()).accept(userData, uploader);
            }
            for (String name : dynamicUniforms) {
                if (!uniforms.containsKey(name)) throw new IllegalStateException("Dynamic uniform " + name + " was not uploaded");
            }
            checkState();
            checkIndices((long) draw.firstIndex() * this.indexType.bytes, draw.indexCount());
            record(1);
        }
    }

    // Everything a draw needs: the pipeline, its uniforms, its vertex buffers and an index buffer.
    private void checkState() {
        if (closed) throw new IllegalStateException("Render pass " + label + " is closed");
        if (pipeline == null) throw new IllegalStateException("No pipeline bound in " + label);
        for (BindGroupLayout layout : pipeline.getBindGroupLayouts()) {
            for (String name : layout.uniforms().keySet()) {
                if (!uniforms.containsKey(name)) {
                    throw new IllegalStateException("Missing uniform " + name + " for " + pipeline.getLocation());
                }
            }
        }
        for (int slot = 0; slot < pipeline.getVertexFormatBindings().length; slot++) {
            if (pipeline.getVertexFormatBindings()[slot] != null && !vertexBuffers.containsKey(slot)) {
                throw new IllegalStateException("Missing vertex buffer " + slot + " for " + pipeline.getLocation());
            }
        }
        if (indexBuffer == null || indexType == null) throw new IllegalStateException("No index buffer bound in " + label);
    }

    private void checkIndices(long byteOffset, int indexCount) {
        if (byteOffset < 0 || indexCount < 0 || byteOffset + (long) indexCount * indexType.bytes > indexBuffer.size()) {
            throw new IndexOutOfBoundsException(indexCount + " indices at byte " + byteOffset + " outside "
                    + indexBuffer.label() + " (" + indexBuffer.size() + " bytes)");
        }
    }

    private void record(int draws) {
        device.countDraws(pipeline, 1, draws);
        device.countPass(label, pipeline, 1, draws);
        encoder.currentCommandPool().record(1);
    }

    @Override
    public void close() {
        // Only marks the pass closed; Blaze3D's render passes also end the pass on their command
        // encoder when closed.
        closed = true;
    }
}
