// Stand-in for Minecraft's Frustum: the view volume, tested with JOML's FrustumIntersection in world coordinates.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public class Frustum {
    private final FrustumIntersection intersection;
    private final Matrix4f matrix;

    public Frustum(Matrix4fc modelView, Matrix4fc projection) {
        this.matrix = projection.mul(modelView, new Matrix4f());
        this.intersection = new FrustumIntersection(matrix);
    }

    public Matrix4fc matrix() {
        return matrix;
    }

    public boolean isVisible(AABB box) {
        return cubeInFrustum(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ) < 0;
    }

    /** FrustumIntersection.INSIDE (-2), INTERSECT (-1), or the index of a plane the box lies outside of. */
    private int cubeInFrustum(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return intersection.intersectAab((float) minX, (float) minY, (float) minZ, (float) maxX, (float) maxY, (float) maxZ);
    }
}
