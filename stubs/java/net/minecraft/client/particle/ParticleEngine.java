// Stand-in for Minecraft's ParticleEngine: the live particles, aged each tick.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;

public class ParticleEngine {
    private final List<SingleQuadParticle> particles = new ArrayList<>();

    /**
     * Adds at once, where Minecraft queues new particles until its next tick.
     */
    public void add(SingleQuadParticle particle) {
        particles.add(particle);
    }

    public void tick() {
        particles.removeIf(p -> !p.tick());
    }

    public void extract(QuadParticleRenderState state, Camera camera, float partialTick) {
        for (SingleQuadParticle p : particles) p.extract(state, camera, partialTick);
    }

    public String countParticles() {
        return String.valueOf(particles.size());
    }

    public void clearParticles() {
        particles.clear();
    }
}
