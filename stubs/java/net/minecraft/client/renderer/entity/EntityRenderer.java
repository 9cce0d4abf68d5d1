// Stand-in for Minecraft's entity renderers: an entity's light, and its model (a body with a head, sized by its
// type) or, for items, the item's quads under its display transform, drawn into a BufferBuilder.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.LightLayer;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class EntityRenderer {
    /** The overlay of an entity that is not hurt. */
    public static final int NO_OVERLAY = 10 << 16;
    private static final ItemTransform GROUND = new ItemTransform(new Vector3f(), new Vector3f(0, 0.125F, 0),
            new Vector3f(0.5F, 0.5F, 0.5F));
    private static final ItemTransform FIXED = new ItemTransform(new Vector3f(0, 180, 0), new Vector3f(),
            new Vector3f(1, 1, 1));
    // A flat item: a front and a back face one pixel apart, centred on the origin.
    private static final List<BakedQuad> ITEM = List.of(
            new BakedQuad(new float[] {-0.5F, -0.5F, 0.03125F, 0.5F, -0.5F, 0.03125F, 0.5F, 0.5F, 0.03125F,
                -0.5F, 0.5F, 0.03125F}, new float[] {0, 1, 1, 1, 1, 0, 0, 0}, Direction.SOUTH),
            new BakedQuad(new float[] {0.5F, -0.5F, -0.03125F, -0.5F, -0.5F, -0.03125F, -0.5F, 0.5F, -0.03125F,
                0.5F, 0.5F, -0.03125F}, new float[] {0, 1, 1, 1, 1, 0, 0, 0}, Direction.NORTH));
    private final Map<EntityType<?>, ModelPart> models = new HashMap<>();

    /** Block light (15 while on fire) and sky light at the entity's block. */
    public int getPackedLightCoords(Entity entity) {
        BlockPos pos = entity.blockPosition();
        int block = entity.isOnFire() ? 15 : entity.level().getBrightness(LightLayer.BLOCK, pos);
        return LightCoordsUtil.pack(block, entity.level().getBrightness(LightLayer.SKY, pos));
    }

    /** Draws the entity at the pose's origin. */
    public void render(Entity entity, PoseStack poseStack, VertexConsumer buffer, int light) {
        if (entity.getYRot() != 0.0F) {
            poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(-entity.getYRot())));
        }
        if (entity instanceof ItemEntity || entity instanceof Display.ItemDisplay) {
            (entity instanceof ItemEntity ? GROUND : FIXED).apply(false, poseStack.last());
            for (BakedQuad quad : ITEM) buffer.putBulkData(poseStack.last(), quad, 0xFFFFFFFF, light, NO_OVERLAY);
            return;
        }
        models.computeIfAbsent(entity.getType(), EntityRenderer::model)
                .render(poseStack, buffer, light, NO_OVERLAY, 0xFFFFFFFF);
    }

    // A body filling the box's lower three quarters and a head child above it, in whole model pixels.
    private static ModelPart model(EntityType<?> type) {
        float w = Math.round(type.width() * 8), h = Math.round(type.height() * 16), head = Math.min(w, h / 4);
        ModelPart headPart = new ModelPart(List.of(new ModelPart.Cube(-head, 0, -head, head, h / 4, head)), Map.of());
        headPart.y = h * 3 / 4;
        return new ModelPart(List.of(new ModelPart.Cube(-w, 0, -w, w, h * 3 / 4, w)), Map.of("head", headPart));
    }
}
