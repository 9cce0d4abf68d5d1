// Stand-in for Minecraft's QuadParticleRenderState: the extracted particle quads of a frame, drawn as four vertices each.
package net.minecraft.client.renderer.state.level;

import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class QuadParticleRenderState {
    private static final int FLOATS = 14;
    private final FloatArrayList data = new FloatArrayList();
    private final Quaternionf rotation = new Quaternionf();

    public void add(float x, float y, float z, Quaternionf rotation, float size, float u0, float u1, float v0, float v1,
            int color, int light) {
        data.addElements(data.size(), new float[] {x, y, z, rotation.x, rotation.y, rotation.z, rotation.w, size,
                u0, u1, v0, v1, Float.intBitsToFloat(color), Float.intBitsToFloat(light)});
    }

    public int count() {
        return data.size() / FLOATS;
    }

    public void clear() {
        data.clear();
    }

    public void render(VertexConsumer consumer) {
        float[] d = data.elements();
        for (int i = 0; i < data.size(); i += FLOATS) {
            rotation.set(d[i + 3], d[i + 4], d[i + 5], d[i + 6]);
            int color = Float.floatToRawIntBits(d[i + 12]), light = Float.floatToRawIntBits(d[i + 13]);
            renderVertex(consumer, rotation, d[i], d[i + 1], d[i + 2], 1.0F, -1.0F, d[i + 7], d[i + 9], d[i + 11], color, light);
            renderVertex(consumer, rotation, d[i], d[i + 1], d[i + 2], 1.0F, 1.0F, d[i + 7], d[i + 9], d[i + 10], color, light);
            renderVertex(consumer, rotation, d[i], d[i + 1], d[i + 2], -1.0F, 1.0F, d[i + 7], d[i + 8], d[i + 10], color, light);
            renderVertex(consumer, rotation, d[i], d[i + 1], d[i + 2], -1.0F, -1.0F, d[i + 7], d[i + 8], d[i + 11], color, light);
        }
    }

    private void renderVertex(VertexConsumer consumer, Quaternionf rotation, float x, float y, float z,
            float xOffset, float yOffset, float size, float u, float v, int color, int light) {
        Vector3f pos = new Vector3f(xOffset, yOffset, 0.0F).rotate(rotation).mul(size).add(x, y, z);
        consumer.addVertex(pos.x(), pos.y(), pos.z()).setUv(u, v).setColor(color).setLight(light);
    }
}
