// Stand-in for Minecraft's EntityType: registered entity types with their size and constructor.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    private static final Map<String, EntityType<?>> BY_NAME = new LinkedHashMap<>();

    public static final EntityType<Zombie> ZOMBIE = register("zombie", 0.6F, 1.95F, Zombie::new);
    public static final EntityType<Cow> COW = register("cow", 0.9F, 1.4F, Cow::new);
    public static final EntityType<Guardian> GUARDIAN = register("guardian", 0.85F, 0.85F, Guardian::new);
    public static final EntityType<Player> PLAYER = register("player", 0.6F, 1.8F, Player::new);
    public static final EntityType<FishingHook> FISHING_BOBBER = register("fishing_bobber", 0.25F, 0.25F, FishingHook::new);
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", 0.0F, 0.0F, LightningBolt::new);
    public static final EntityType<EnderDragon> ENDER_DRAGON = register("ender_dragon", 16.0F, 8.0F, EnderDragon::new);
    public static final EntityType<EndCrystal> END_CRYSTAL = register("end_crystal", 2.0F, 2.0F, EndCrystal::new);
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = register("item_display", 0.0F, 0.0F, Display.ItemDisplay::new);
    public static final EntityType<LeashFenceKnotEntity> LEASH_KNOT = register("leash_knot", 0.375F, 0.5F, LeashFenceKnotEntity::new);
    public static final EntityType<ItemEntity> ITEM = register("item", 0.25F, 0.25F, ItemEntity::new);

    private final float width, height;
    private final BiFunction<EntityType<T>, Level, T> factory;

    private EntityType(float width, float height, BiFunction<EntityType<T>, Level, T> factory) {
        this.width = width;
        this.height = height;
        this.factory = factory;
    }

    private static <T extends Entity> EntityType<T> register(String name, float width, float height,
            BiFunction<EntityType<T>, Level, T> factory) {
        EntityType<T> type = BuiltInRegistries.ENTITY_TYPE.register(name, new EntityType<>(width, height, factory));
        BY_NAME.put(name, type);
        return type;
    }

    /** The type of that name ("zombie" or "minecraft:zombie"), or null. */
    public static EntityType<?> byName(String name) {
        return BY_NAME.get(name.startsWith("minecraft:") ? name.substring(10) : name);
    }

    /**
     * Never gives null, unlike Minecraft's create, which gives null when the type's feature is not
     * enabled in the level.
     */
    public T create(Level level) {
        return factory.apply(this, level);
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }
}
