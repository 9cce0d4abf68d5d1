// Stand-in for Minecraft's FeatureRenderDispatcher: draws the frame's entities and block entities into the
// ENTITY-format buffer and its particles into the PARTICLE-format buffer. Positions are relative to the camera's
// block; the camera's fraction of a block belongs to the view transform.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

public class FeatureRenderDispatcher {
    private final ByteBufferBuilder entityBytes = new ByteBufferBuilder(1 << 16);
    private final ByteBufferBuilder particleBytes = new ByteBufferBuilder(1 << 12);

    public void render(LevelRenderer.Frame frame, Camera camera, LevelExtractor extractor) {
        BlockPos origin = BlockPos.containing(camera.position().x(), camera.position().y(), camera.position().z());
        // Every entity and block entity lands in this one ENTITY-format buffer, whereas
        // Minecraft's dispatcher sorts what it draws into a buffer per render type.
        BufferBuilder buffer = new BufferBuilder(entityBytes, PrimitiveTopology.QUADS, DefaultVertexFormat.ENTITY);
        PoseStack poseStack = new PoseStack();
        EntityRenderer entityRenderer = extractor.entityRenderer();
        for (int i = 0; i < frame.entities.size(); i++) {
            Entity entity = frame.entities.get(i);
            poseStack.pushPose();
            poseStack.translate((float) (entity.getX() - origin.getX()), (float) (entity.getY() - origin.getY()),
                    (float) (entity.getZ() - origin.getZ()));
            entityRenderer.render(entity, poseStack, buffer, frame.entityLights.getInt(i));
            poseStack.popPose();
        }
        for (LevelRenderer.DrawnBlockEntity drawn : frame.blockEntities) {
            BlockEntity be = drawn.blockEntity();
            BlockEntityRenderer<BlockEntity, Object> renderer = extractor.blockEntityRenderDispatcher().getRenderer(be);
            BlockPos pos = be.getBlockPos();
            poseStack.pushPose();
            poseStack.translate(pos.getX() - origin.getX(), pos.getY() - origin.getY(), pos.getZ() - origin.getZ());
            renderer.render(be, poseStack, buffer, drawn.light(), EntityRenderer.NO_OVERLAY);
            poseStack.popPose();
        }
        frame.entityBuffer = buffer.build();
        BufferBuilder particles =
                new BufferBuilder(particleBytes, PrimitiveTopology.QUADS, DefaultVertexFormat.PARTICLE);
        frame.particles.render(particles);
        frame.particleBuffer = particles.build();
    }
}
