// Stand-in for Minecraft's BakedQuad: one face of an item or block model, four corners with their uvs.
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

/** positions: x, y, z of the four corners; uvs: u, v of each; direction: the face's normal. */
public record BakedQuad(float[] positions, float[] uvs, Direction direction) {
}
