// Stand-in for Minecraft's ModelPart: a posed part of cubes with child parts, drawn into a VertexConsumer.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ModelPart {
    public float x, y, z;
    public float xRot, yRot, zRot;
    public float xScale = 1.0F, yScale = 1.0F, zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        return children.get(name);
    }

    public void render(PoseStack poseStack, VertexConsumer buffer, int light, int overlay, int color) {
        if (!visible || cubes.isEmpty() && children.isEmpty()) return;
        poseStack.pushPose();
        translateAndRotate(poseStack);
        if (!skipDraw) {
            for (Cube cube : cubes) cube.compile(poseStack.last(), buffer, light, overlay, color);
        }
        for (ModelPart child : children.values()) child.render(poseStack, buffer, light, overlay, color);
        poseStack.popPose();
    }

    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) poseStack.scale(xScale, yScale, zScale);
    }

    /** A box in model pixels, each face textured over the whole 0..1 square. */
    public record Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        private static final float[][] FACES = {
            // normal, then four corners as 0 = min / 1 = max per axis
            {0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1},
            {0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 0},
            {0, 0, -1, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0},
            {0, 0, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1},
            {-1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0},
            {1, 0, 0, 1, 0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1},
        };
        private static final float[] U = {0, 1, 1, 0}, V = {1, 1, 0, 0};

        /**
         * Corners come straight from the box bounds with no dilation or mirroring, and the UVs
         * ignore any texture offset; Minecraft's cubes hold per-face polygons built from a texture
         * offset, a dilation and a mirror flag.
         */
        public void compile(PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay, int color) {
            Vector3f p = new Vector3f(), n = new Vector3f();
            for (float[] f : FACES) {
                pose.transformNormal(f[0], f[1], f[2], n);
                for (int c = 0; c < 4; c++) {
                    float vx = f[3 + c * 3] == 0 ? minX : maxX;
                    float vy = f[4 + c * 3] == 0 ? minY : maxY;
                    float vz = f[5 + c * 3] == 0 ? minZ : maxZ;
                    pose.pose().transformPosition(vx / 16.0F, vy / 16.0F, vz / 16.0F, p);
                    buffer.addVertex(p.x, p.y, p.z, color, U[c], V[c], overlay, light, n.x, n.y, n.z);
                }
            }
        }
    }
}
