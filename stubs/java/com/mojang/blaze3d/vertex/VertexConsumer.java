// Stand-in for Blaze3D's VertexConsumer: receives vertices one attribute at a time.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;

import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int r, int g, int b, int a);

    /** argb: alpha in the top byte, then red, green, blue. */
    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    VertexConsumer setLineWidth(float width);

    default VertexConsumer addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                                     float nx, float ny, float nz) {
        addVertex(x, y, z);
        setColor(color);
        setUv(u, v);
        setOverlay(overlay);
        setLight(light);
        setNormal(nx, ny, nz);
        return this;
    }

    /** Packed overlay coordinates: u in the low 16 bits, v in the high 16. */
    default VertexConsumer setOverlay(int overlay) {
        return setUv1(overlay & 0xFFFF, overlay >>> 16);
    }

    /** Packed light coordinates: block light in the low 16 bits, sky light in the high 16. */
    default VertexConsumer setLight(int light) {
        return setUv2(light & 0xFFFF, light >>> 16);
    }

    /** Writes a baked quad through the pose: a new normal and position vector per quad, one colour, light, overlay. */
    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, int color, int light, int overlay) {
        Vector3f normal = pose.transformNormal(quad.direction().getStepX(), quad.direction().getStepY(),
                quad.direction().getStepZ(), new Vector3f());
        Vector3f pos = new Vector3f();
        float[] p = quad.positions(), uv = quad.uvs();
        for (int i = 0; i < 4; i++) {
            pose.pose().transformPosition(p[i * 3], p[i * 3 + 1], p[i * 3 + 2], pos);
            addVertex(pos.x, pos.y, pos.z, color, uv[i * 2], uv[i * 2 + 1], overlay, light,
                    normal.x, normal.y, normal.z);
        }
    }
}
