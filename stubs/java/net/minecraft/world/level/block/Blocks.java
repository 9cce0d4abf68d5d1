// Stand-in for Minecraft's Blocks: the blocks the session can place, by name.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.block.entity.*;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Names such as sign, skull and banner each stand for a family here; Minecraft has no blocks of
 * these names, only variants such as oak_sign or white_banner.
 */
public final class Blocks {
    private static final Map<String, Block> BY_NAME = new LinkedHashMap<>();

    public static final Block AIR = register(new Block("air", false, 0, null));
    public static final Block STONE = register(new Block("stone", true, 0, null));
    public static final Block GLASS = register(new HalfTransparentBlock("glass"));
    public static final Block OAK_LEAVES = register(new LeavesBlock("oak_leaves"));
    public static final Block BIRCH_LEAVES = register(new LeavesBlock("birch_leaves"));
    public static final Block GLOWSTONE = register(new Block("glowstone", true, 15, null));
    public static final Block CHEST = entityBlock("chest", ChestBlockEntity::new);
    public static final Block ENDER_CHEST = entityBlock("ender_chest", EnderChestBlockEntity::new);
    public static final Block SHULKER_BOX = entityBlock("shulker_box", ShulkerBoxBlockEntity::new);
    public static final Block SIGN = entityBlock("sign", SignBlockEntity::new);
    public static final Block SKULL = entityBlock("skull", SkullBlockEntity::new);
    public static final Block BANNER = entityBlock("banner", BannerBlockEntity::new);
    public static final Block CONDUIT = entityBlock("conduit", ConduitBlockEntity::new);
    public static final Block ENCHANTING_TABLE = entityBlock("enchanting_table", EnchantingTableBlockEntity::new);
    public static final Block BELL = entityBlock("bell", BellBlockEntity::new);
    public static final Block CAMPFIRE = register(new Block("campfire", false, 0, CampfireBlockEntity::new) {
        @Override
        public void entityInside(BlockPos pos, Entity entity, InsideBlockEffectApplier effects) {
            effects.apply(e -> e.setRemainingFireTicks(20));
        }
    });
    public static final Block LECTERN = entityBlock("lectern", LecternBlockEntity::new);
    public static final Block SPAWNER = entityBlock("spawner", SpawnerBlockEntity::new);
    public static final Block DECORATED_POT = entityBlock("decorated_pot", DecoratedPotBlockEntity::new);
    public static final Block END_PORTAL = entityBlock("end_portal", TheEndPortalBlockEntity::new);
    /**
     * Beacon, end portal, conduit, campfire and enchanting table give no light here, though each
     * emits light in Minecraft.
     */
    public static final Block BEACON = entityBlock("beacon", BeaconBlockEntity::new);

    private static Block entityBlock(String name, BiFunction<BlockPos, BlockState, BlockEntity> factory) {
        return register(new Block(name, false, 0, factory));
    }

    private static Block register(Block block) {
        BY_NAME.put(block.getName(), block);
        return block;
    }

    /** The block of that name ("stone" or "minecraft:stone"), or null. */
    public static Block byName(String name) {
        return BY_NAME.get(name.startsWith("minecraft:") ? name.substring(10) : name);
    }

    private Blocks() {
    }
}
