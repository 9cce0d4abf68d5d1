// Stand-in for Minecraft's LivingEntity: adds the hurt animation timer.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    public int hurtTime;

    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** Takes a hit: the hurt animation runs for 10 ticks. */
    public void hurt() {
        hurtTime = 10;
    }

    @Override
    public void tick() {
        super.tick();
        if (hurtTime > 0) hurtTime--;
    }
}
