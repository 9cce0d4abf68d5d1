// Stand-in for Minecraft's Camera: follows an entity's eyes and rotation.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class Camera {
    /**
     * Fixed here, whereas Minecraft's Camera uses the entity's own eye height, which is 1.62 only
     * for a standing player.
     */
    private static final double EYE_HEIGHT = 1.62;
    private Vec3 position = new Vec3(0, 0, 0);
    private float yRot, xRot;
    private final Quaternionf rotation = new Quaternionf();
    private Entity entity;

    public void setup(Entity entity) {
        this.entity = entity;
        position = new Vec3(entity.getX(), entity.getY() + EYE_HEIGHT, entity.getZ());
        yRot = entity.getYRot();
        xRot = entity.getXRot();
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), -(float) Math.toRadians(xRot), 0.0F);
    }

    public Vec3 position() {
        return position;
    }

    public float yRot() {
        return yRot;
    }

    public float xRot() {
        return xRot;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Entity entity() {
        return entity;
    }
}
