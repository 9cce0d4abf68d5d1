// Stand-in for Minecraft's SingleQuadParticle: a camera-facing textured quad that ages out.
package net.minecraft.client.particle;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class SingleQuadParticle {
    private final double x, y, z;
    private final int lifetime;
    private int age;
    private final float size = 0.1F;
    private final int color = 0xFFFFFFFF;
    private final int light = 0xF000F0;

    public SingleQuadParticle(double x, double y, double z, int lifetime) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.lifetime = lifetime;
    }

    /** Ages by one tick; false once the particle has lived out its lifetime. */
    public boolean tick() {
        return ++age < lifetime;
    }

    public void extract(QuadParticleRenderState state, Camera camera, float partialTick) {
        Quaternionf rotation = new Quaternionf();
        rotation.set(camera.rotation());
        Vec3 cam = camera.position();
        state.add((float) (x - cam.x()), (float) (y - cam.y()), (float) (z - cam.z()), rotation, size,
                0.0F, 1.0F, 0.0F, 1.0F, color, light);
    }
}
