// Stand-in for Minecraft's LevelRenderer: the visible render sections, their compiles, the terrain draw preparation
// and the frame's extracted entities, block entities and particles.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.vertex.BufferBuilder;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.SectionUpdateTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;

public class LevelRenderer {
    /** Block-change flag: the player made this change (its rebuild is never deferred). */
    public static final int UPDATE_BY_PLAYER = 8;
    /** Section compile tasks run per frame. */
    private static final int TASKS_PER_FRAME = 8;

    private final Minecraft minecraft;
    private ClientLevel level;
    private SectionRenderDispatcher sectionRenderDispatcher;
    private LevelExtractor levelExtractor;
    private final ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections = new ObjectArrayList<>();
    private final Set<SectionRenderDispatcher.RenderSection> sectionsToCompile = new LinkedHashSet<>();
    private final DynamicUniforms dynamicUniforms = new DynamicUniforms();
    private final Frame frame = new Frame();
    private final FeatureRenderDispatcher featureRenderer = new FeatureRenderDispatcher();
    private final Matrix4f modelView = new Matrix4f();
    private final Matrix4f projection = new Matrix4f();
    private Frustum frustum;
    private Vec3 frustumPos;
    private float frustumYRot, frustumXRot;

    /** What one frame extracted for drawing. */
    public static final class Frame {
        public final List<Entity> entities = new ArrayList<>();
        public final List<DrawnBlockEntity> blockEntities = new ArrayList<>();
        public final IntArrayList entityLights = new IntArrayList();
        public final QuadParticleRenderState particles = new QuadParticleRenderState();
        /** What the entity and particle buffers held once drawn. */
        public BufferBuilder.Result entityBuffer, particleBuffer;

        public void clear() {
            entities.clear();
            entityLights.clear();
            blockEntities.clear();
            particles.clear();
        }
    }

    public record DrawnBlockEntity(BlockEntity blockEntity, int light) {
    }

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
        clearVisibleSections();
        sectionsToCompile.clear();
        frame.clear();
        frustum = null;
        if (level == null) {
            sectionRenderDispatcher = null;
            levelExtractor = null;
            return;
        }
        sectionRenderDispatcher = new SectionRenderDispatcher(level);
        levelExtractor = new LevelExtractor(minecraft, this, new SectionUpdateTracker(sectionRenderDispatcher));
    }

    public Frame frame() {
        return frame;
    }

    public SectionRenderDispatcher getSectionRenderDispatcher() {
        return sectionRenderDispatcher;
    }

    public double renderDistanceBlocks() {
        return minecraft.options.renderDistance().get() * 16.0;
    }

    /** Called by the level on every block change. */
    public void blockChanged(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        levelExtractor.blockChanged(pos, flags);
    }

    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
        levelExtractor.setSectionDirty(sectionX, sectionY, sectionZ, false);
    }

    /** The frustum for this camera: the last one while the camera holds still, else a new one. */
    public Frustum offerFrustum(Camera camera) {
        Vec3 pos = camera.position();
        if (frustum != null && pos.equals(frustumPos) && camera.yRot() == frustumYRot && camera.xRot() == frustumXRot) {
            return frustum;
        }
        frustumPos = pos;
        frustumYRot = camera.yRot();
        frustumXRot = camera.xRot();
        modelView.rotation(camera.rotation().conjugate(new Quaternionf())).translate((float) -pos.x(), (float) -pos.y(), (float) -pos.z());
        // Field of view, aspect ratio and near plane are fixed here, where Minecraft takes the
        // field of view from its options and the aspect ratio from the window size.
        projection.setPerspective((float) Math.toRadians(70.0), 16.0F / 9.0F, 0.05F, (float) renderDistanceBlocks() * 4.0F);
        frustum = new Frustum(modelView, projection);
        return frustum;
    }

    /** Rebuilds the visible set: every section within render distance that the frustum sees. */
    public void updateVisibleSections(Frustum frustum) {
        clearVisibleSections();
        int r = minecraft.options.renderDistance().get();
        BlockPos center = BlockPos.containing(frustumPos.x(), frustumPos.y(), frustumPos.z());
        int cx = center.getX() >> 4, cz = center.getZ() >> 4;
        for (int x = cx - r; x <= cx + r; x++) {
            for (int z = cz - r; z <= cz + r; z++) {
                if (level.getChunkSource().getChunk(x, z) == null) continue;
                // This stub does no occlusion culling: every section of a loaded column that the
                // frustum touches counts as visible, where Minecraft walks an occlusion graph
                // outward from the camera's section.
                for (int y = level.getMinY() >> 4; y <= level.getMaxY() >> 4; y++) {
                    AABB box = new AABB(x * 16, y * 16, z * 16, x * 16 + 16, y * 16 + 16, z * 16 + 16);
                    if (frustum.isVisible(box)) visibleSections.add(sectionRenderDispatcher.getOrCreateSection(x, y, z));
                }
            }
        }
    }

    public ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections() {
        return visibleSections;
    }

    public void clearVisibleSections() {
        visibleSections.clear();
    }

    public void scheduleCompile(SectionRenderDispatcher.RenderSection section) {
        sectionsToCompile.add(section);
    }

    public void render(DeltaTracker deltaTracker, Camera camera) {
        levelExtractor.extract(deltaTracker, camera, deltaTracker.getGameTimeDeltaPartialTick(false));
        compileSections(camera);
        ChunkSectionsToRender chunks = prepareChunkRenders(modelView);
        for (ChunkSectionLayer layer : ChunkSectionLayer.values()) chunks.renderGroup(layer);
        featureRenderer.render(frame, camera, levelExtractor);
    }

    private void compileSections(Camera camera) {
        for (SectionRenderDispatcher.RenderSection section : sectionsToCompile) {
            section.compileAsync(new RenderSectionRegion(level, section.getRenderOrigin()));
        }
        sectionsToCompile.clear();
        sectionRenderDispatcher.runTasks(TASKS_PER_FRAME);
    }

    public ChunkSectionsToRender prepareChunkRenders(Matrix4fc modelView) {
        EnumMap<ChunkSectionLayer, List<RenderPass.Draw<GpuBufferSlice[]>>> draws = new EnumMap<>(ChunkSectionLayer.class);
        List<DynamicUniforms.ChunkSectionInfo> infos = new ArrayList<>();
        for (ChunkSectionLayer layer : ChunkSectionLayer.values()) {
            RenderPipeline pipeline = layer.pipeline();
            int stride = pipeline.getVertexFormatBindings()[0].getVertexSize();
            draws.put(layer, sectionRenderDispatcher.draws(layer, visibleSections, stride, modelView, infos));
        }
        GpuBufferSlice[] slices = dynamicUniforms.writeChunkSections(infos.toArray(new DynamicUniforms.ChunkSectionInfo[0]));
        return new ChunkSectionsToRender(draws, slices);
    }
}
