// Stand-in for Minecraft's BlockEntityType: the registered type of a block entity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.registries.BuiltInRegistries;

/**
 * Holds no factory or set of valid blocks, unlike Minecraft's BlockEntityType; a type here is only
 * an object with a registry id.
 */
public final class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<ChestBlockEntity> CHEST = register("chest");
    public static final BlockEntityType<EnderChestBlockEntity> ENDER_CHEST = register("ender_chest");
    public static final BlockEntityType<ShulkerBoxBlockEntity> SHULKER_BOX = register("shulker_box");
    public static final BlockEntityType<SignBlockEntity> SIGN = register("sign");
    public static final BlockEntityType<SkullBlockEntity> SKULL = register("skull");
    public static final BlockEntityType<BannerBlockEntity> BANNER = register("banner");
    public static final BlockEntityType<ConduitBlockEntity> CONDUIT = register("conduit");
    public static final BlockEntityType<EnchantingTableBlockEntity> ENCHANTING_TABLE = register("enchanting_table");
    public static final BlockEntityType<BellBlockEntity> BELL = register("bell");
    public static final BlockEntityType<CampfireBlockEntity> CAMPFIRE = register("campfire");
    public static final BlockEntityType<LecternBlockEntity> LECTERN = register("lectern");
    public static final BlockEntityType<SpawnerBlockEntity> MOB_SPAWNER = register("mob_spawner");
    public static final BlockEntityType<DecoratedPotBlockEntity> DECORATED_POT = register("decorated_pot");
    public static final BlockEntityType<TheEndPortalBlockEntity> END_PORTAL = register("end_portal");
    public static final BlockEntityType<BeaconBlockEntity> BEACON = register("beacon");

    private static <T extends BlockEntity> BlockEntityType<T> register(String id) {
        return BuiltInRegistries.BLOCK_ENTITY_TYPE.register(id, new BlockEntityType<>());
    }

    private BlockEntityType() {
    }
}
