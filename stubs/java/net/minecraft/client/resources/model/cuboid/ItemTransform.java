// Stand-in for Minecraft's ItemTransform: an item model's display rotation, translation and scale.
package net.minecraft.client.resources.model.cuboid;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;
import org.joml.Vector3fc;

public record ItemTransform(Vector3fc rotation, Vector3fc translation, Vector3fc scale) {
    public void apply(boolean applyLeftHandFix, PoseStack.Pose pose) {
        float sign = applyLeftHandFix ? -1.0F : 1.0F;
        Quaternionf q = new Quaternionf().rotationXYZ((float) Math.toRadians(rotation.x()),
                (float) Math.toRadians(rotation.y()) * sign, (float) Math.toRadians(rotation.z()) * sign);
        pose.pose().translate(translation.x() * sign, translation.y(), translation.z()).rotate(q)
                .scale(scale.x(), scale.y(), scale.z());
        // Only the rotation reaches the normal matrix. Minecraft's Pose.scale also adjusts
        // normals.
        pose.normal().rotate(q);
    }
}
