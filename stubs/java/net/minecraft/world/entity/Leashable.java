// Stand-in for Minecraft's Leashable: an entity that can be led on a lead.
package net.minecraft.world.entity;

public interface Leashable {
    Entity getLeashHolder();
}
