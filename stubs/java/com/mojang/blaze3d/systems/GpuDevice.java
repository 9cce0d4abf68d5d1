// Stand-in for Blaze3D's GpuDevice: a recording device that draws nothing and counts what it is asked to do.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;
import com.mojang.blaze3d.vulkan.VulkanGpuSurface;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

public class GpuDevice {
    /** What the device did since its counters were last reset. */
    public static final class FrameStats {
        public static final class Counts {
            public long calls, draws;
            /** For a render pass: the pipeline it drew with last. */
            public String pipeline;
        }

        /** Calls and draws per pipeline location ("ns:path"), in order of first use. */
        public final Map<String, Counts> pipelines = new LinkedHashMap<>();
        /** Calls and draws per render pass label. */
        public final Map<String, Counts> passes = new LinkedHashMap<>();
        /** Bytes uploaded per destination buffer label. */
        public final Map<String, Long> bytesByBuffer = new LinkedHashMap<>();
        /** Bytes uploaded into vertex buffers, and into all other buffers. */
        public long vertexBytes, otherBytes;
        public long pipelinesCompiled;
    }

    private final String backend;
    private final VulkanCommandEncoder encoder;
    private final VulkanGpuSurface surface = new VulkanGpuSurface();
    private final Map<RenderPipeline, CompiledRenderPipeline> compiled = new IdentityHashMap<>();
    private FrameStats frameStats = new FrameStats();

    public GpuDevice(String backend) {
        if (!backend.equals("vulkan") && !backend.equals("opengl")) {
            throw new IllegalArgumentException("Unknown graphics backend: " + backend);
        }
        this.backend = backend;
        this.encoder = new VulkanCommandEncoder(this);
    }

    public String backend() {
        return backend;
    }

    /** Multi-draw from separate offset/count/base-vertex arrays: the OpenGL backend has it, Vulkan does not. */
    public boolean hasSeparateArrayMultidraw() {
        return backend.equals("opengl");
    }

    /** The device's one encoder. */
    public CommandEncoder createCommandEncoder() {
        return encoder;
    }

    public VulkanGpuSurface surface() {
        return surface;
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(label.get(), usage, size);
    }

    /** Valid only when both shader sources are class-path resources; each pipeline is compiled once. */
    public CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline) {
        return compiled.computeIfAbsent(pipeline, p -> {
            boolean valid = shaderFound(p.getVertexShader(), ".vsh") && shaderFound(p.getFragmentShader(), ".fsh");
            if (valid) frameStats.pipelinesCompiled++;
            return new CompiledRenderPipeline(p, valid);
        });
    }

    private static boolean shaderFound(Identifier shader, String extension) {
        String path = "assets/" + shader.getNamespace() + "/shaders/" + shader.getPath() + extension;
        return GpuDevice.class.getClassLoader().getResource(path) != null;
    }

    public FrameStats frameStats() {
        return frameStats;
    }

    /** Returns the counters gathered so far and starts new ones. */
    public FrameStats resetFrameStats() {
        FrameStats done = frameStats;
        frameStats = new FrameStats();
        return done;
    }

    public void countDraws(RenderPipeline pipeline, long calls, long draws) {
        FrameStats.Counts counts = frameStats.pipelines.computeIfAbsent(pipeline.getLocation().toString(),
                location -> new FrameStats.Counts());
        counts.calls += calls;
        counts.draws += draws;
    }

    public void countPass(String pass, RenderPipeline pipeline, long calls, long draws) {
        FrameStats.Counts counts = frameStats.passes.computeIfAbsent(pass, label -> new FrameStats.Counts());
        counts.pipeline = pipeline.getLocation().toString();
        counts.calls += calls;
        counts.draws += draws;
    }

    public void countUpload(GpuBuffer destination, int usage, long bytes) {
        if ((usage & GpuBuffer.USAGE_VERTEX) != 0) frameStats.vertexBytes += bytes;
        else frameStats.otherBytes += bytes;
        frameStats.bytesByBuffer.merge(destination.label(), bytes, Long::sum);
    }
}
