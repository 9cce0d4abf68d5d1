// Stand-in for Minecraft's Entity: position, box, name, glow and passengers of a world object.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static int nextId = 1;

    private final int id = nextId++;
    private final EntityType<?> type;
    protected final Level level;
    private double x, y, z;
    private float yRot, xRot;
    private Component customName;
    private boolean glowing;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private int remainingFireTicks;
    private final InsideBlockEffectApplier.StepBasedCollector insideEffects =
            new InsideBlockEffectApplier.StepBasedCollector();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    /**
     * Does nothing here, while Minecraft's Entity tick runs its base update on each call.
     */
    public void tick() {
    }

    /** One step per block the entity's box stands in: that block's effects are collected, then all are applied. */
    public void applyEffectsFromBlocks() {
        if (remainingFireTicks > 0) remainingFireTicks--;
        AABB box = getBoundingBox();
        for (int bx = (int) Math.floor(box.minX); bx <= (int) Math.floor(box.maxX); bx++)
            for (int by = (int) Math.floor(box.minY); by <= (int) Math.floor(box.maxY); by++)
                for (int bz = (int) Math.floor(box.minZ); bz <= (int) Math.floor(box.maxZ); bz++) {
                    BlockPos pos = new BlockPos(bx, by, bz);
                    level.getBlockState(pos).getBlock().entityInside(pos, this, insideEffects);
                    insideEffects.advanceStep();
                }
        insideEffects.applyAndClear(this);
    }

    public void setRemainingFireTicks(int ticks) {
        remainingFireTicks = ticks;
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public int getId() {
        return id;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    public AABB getBoundingBox() {
        double hw = type.width() / 2.0;
        return new AABB(x - hw, y, z - hw, x + hw, y + type.height(), z + hw);
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean isSpectator() {
        return false;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public void setGlowingTag(boolean glowing) {
        this.glowing = glowing;
    }

    public boolean isCurrentlyGlowing() {
        return glowing;
    }

    /**
     * Always succeeds and never leaves a previous vehicle, unlike Minecraft, which refuses some
     * mounts, such as the same vehicle again, and dismounts from the old vehicle first.
     */
    public boolean startRiding(Entity vehicle) {
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    /** Every passenger, and theirs, depth first. */
    public List<Entity> getIndirectPassengers() {
        List<Entity> all = new ArrayList<>();
        for (Entity p : passengers) {
            all.add(p);
            all.addAll(p.getIndirectPassengers());
        }
        return all;
    }
}
