// Stand-in for Minecraft's LevelExtractor: gathers what a frame draws (sections to rebuild, visible entities and
// block entities, particles) and marks sections dirty on block changes.
package net.minecraft.client.renderer.extract;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.SectionUpdateTracker;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public class LevelExtractor {
    private final Minecraft minecraft;
    private final LevelRenderer levelRenderer;
    private final SectionUpdateTracker sectionUpdateTracker;
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final EntityRenderer entityRenderer = new EntityRenderer();
    private Frustum frustum;

    public LevelExtractor(Minecraft minecraft, LevelRenderer levelRenderer, SectionUpdateTracker sectionUpdateTracker) {
        this.minecraft = minecraft;
        this.levelRenderer = levelRenderer;
        this.sectionUpdateTracker = sectionUpdateTracker;
    }

    public void extract(DeltaTracker deltaTracker, Camera camera, float partialTick) {
        LevelRenderer.Frame frame = levelRenderer.frame();
        frame.clear();
        Frustum next = levelRenderer.offerFrustum(camera);
        if (next != frustum) applyFrustum(next);

        ObjectArrayList<SectionRenderDispatcher.RenderSection> sections = levelRenderer.visibleSections();
        for (SectionRenderDispatcher.RenderSection section : sections) {
            if (section.dirtyState().isDirty()) levelRenderer.scheduleCompile(section);
        }

        Vec3 cam = camera.position();
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            // The camera's own entity is always skipped here, even in third person. Minecraft
            // draws it when the camera is detached.
            if (entity == camera.entity()) continue;
            if (isEntityVisible(entity, frustum, cam.x(), cam.y(), cam.z())) {
                frame.entities.add(entity);
                frame.entityLights.add(entityRenderer.getPackedLightCoords(entity));
            }
        }
        extractVisibleBlockEntities();
        minecraft.particleEngine.extract(frame.particles, camera, partialTick);
    }

    public BlockEntityRenderDispatcher blockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public EntityRenderer entityRenderer() {
        return entityRenderer;
    }

    public void applyFrustum(Frustum frustum) {
        this.frustum = frustum;
        levelRenderer.updateVisibleSections(frustum);
    }

    public boolean isEntityVisible(Entity entity, Frustum frustum, double camX, double camY, double camZ) {
        double range = levelRenderer.renderDistanceBlocks();
        return entity.distanceToSqr(camX, camY, camZ) <= range * range && frustum.isVisible(entity.getBoundingBox());
    }

    public void extractVisibleBlockEntities() {
        for (SectionRenderDispatcher.RenderSection section : levelRenderer.visibleSections()) {
            for (BlockEntity blockEntity : section.getSectionMesh().getRenderableBlockEntities()) {
                BlockEntityRenderer<BlockEntity, Object> renderer = blockEntityRenderDispatcher.getRenderer(blockEntity);
                if (renderer != null) extractBlockEntity(blockEntity, renderer);
            }
        }
    }

    private void extractBlockEntity(BlockEntity blockEntity, BlockEntityRenderer<BlockEntity, Object> renderer) {
        int light = LightCoordsUtil.getLightCoords(minecraft.level, blockEntity.getBlockPos());
        levelRenderer.frame().blockEntities.add(new LevelRenderer.DrawnBlockEntity(blockEntity, light));
    }

    /** A block changed: its section, and the neighbours it touches, need a rebuild. */
    public void blockChanged(BlockPos pos, int flags) {
        boolean player = (flags & LevelRenderer.UPDATE_BY_PLAYER) != 0;
        for (int x = (pos.getX() - 1) >> 4; x <= (pos.getX() + 1) >> 4; x++)
            for (int y = (pos.getY() - 1) >> 4; y <= (pos.getY() + 1) >> 4; y++)
                for (int z = (pos.getZ() - 1) >> 4; z <= (pos.getZ() + 1) >> 4; z++)
                    setSectionDirty(x, y, z, player);
    }

    public void setSectionDirty(int sectionX, int sectionY, int sectionZ, boolean isDirtyFromPlayer) {
        sectionUpdateTracker.setDirty(sectionX, sectionY, sectionZ, isDirtyFromPlayer);
    }
}
