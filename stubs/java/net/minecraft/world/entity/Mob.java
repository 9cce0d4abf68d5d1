// Stand-in for Minecraft's Mob: a living entity with a target and a lead.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Mob extends LivingEntity implements Leashable {
    private Entity leashHolder;
    private LivingEntity target;

    public Mob(EntityType<?> type, Level level) {
        super(type, level);
    }

    public void setLeashedTo(Entity holder) {
        this.leashHolder = holder;
    }

    @Override
    public Entity getLeashHolder() {
        return leashHolder;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public LivingEntity getTarget() {
        return target;
    }
}
