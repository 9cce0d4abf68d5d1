/*
 * Drives a launched client through worlds built with commands and checks which entities and block
 * entities the level renderer's frame records once a wall stands between them and the camera. The
 * helpers put up a stone or glass wall across z 10, spawn zombies and tick frames. Each test then
 * reads the frame's lists or the counters in CullingState. After every test, Session.leave
 * disconnects and writes and loads an empty config, so settings and verdicts don't carry into the
 * next test.
 */
package com.brivono.onix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 4 and 5, through the launched client: what a stone wall hides is not drawn. */
class OcclusionTest {
    /**
     * One client instance, shared by every test in the class.
     */
    private final Minecraft mc = Minecraft.getInstance();

    @AfterEach
    void leave() throws Exception {
        Session.leave(mc);
    }

    /**
     * Ticks n frames and names each entity drawn in the last one by its registry path. It appends
     * "=Bob" to any entity with a custom name, whatever that name is. Sorting makes the comparison
     * independent of draw order.
     */
    private List<String> drawn(int n) {
        return frames(n).stream().map(e -> BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath() + (e.hasCustomName() ? "=Bob" : ""))
                .sorted().collect(Collectors.toList());
    }

    /**
     * Stands the zombie at y 64, well inside the wall's span of y 60 to 70.
     */
    private Entity zombie(double x, double z) {
        Entity zombie = EntityType.ZOMBIE.create(mc.level);
        zombie.setPos(x, 64, z);
        mc.level.addEntity(zombie);
        return zombie;
    }

    private void wall(Block block) {
        // Covers x -4 to 4 and y 60 to 70 at z 10, which is 9 by 11 = 99 blocks. Calling it again
        // with another block overwrites the same positions.
        for (int x = -4; x <= 4; x++)
            for (int y = 60; y <= 70; y++) mc.level.setBlock(new BlockPos(x, y, 10), block.defaultBlockState(), 0);
    }

    private List<Entity> frames(int n) {
        // Each runTick(true) renders a frame, but only the last frame's entity list is returned.
        // The earlier frames give the culling and its caches time to settle.
        for (int i = 0; i < n; i++) mc.runTick(true);
        return mc.levelRenderer.frame().entities;
    }

    @Test
    void aWallHidesTheZombieAndTheChestBehindIt() {
        Main.command(mc, "join occlusion");
        wall(Blocks.STONE);
        Entity zombie = EntityType.ZOMBIE.create(mc.level);
        zombie.setPos(0.5, 64, 20.5);
        mc.level.addEntity(zombie);
        mc.level.setBlock(new BlockPos(0, 64, 20), Blocks.CHEST.defaultBlockState(), 0);
        mc.level.setBlock(new BlockPos(0, 64, 5), Blocks.CHEST.defaultBlockState(), 0);

        // The zombie at z 20.5 behind the wall is not drawn. Of the two chests, only the one at z
        // 5, in front of the wall, is drawn.
        assertEquals(List.of(), frames(20));
        List<LevelRenderer.DrawnBlockEntity> drawn = mc.levelRenderer.frame().blockEntities;
        assertEquals(1, drawn.size());
        assertEquals(new BlockPos(0, 64, 5), drawn.get(0).blockEntity().getBlockPos());

        // Glass over the same positions doesn't hide anything, so the zombie and both chests are
        // drawn again.
        wall(Blocks.GLASS);
        assertTrue(frames(20).contains(zombie));
        assertEquals(2, mc.levelRenderer.frame().blockEntities.size());
    }

    @Test
    void exclusionsBlacklistAndTheDistanceWindowKeepEntitiesDrawnBehindTheWall() throws Exception {
        Main.command(mc, "join exclusions");
        wall(Blocks.STONE);
        // Fifteen spawns, all at z 20.5 or farther behind the wall. Plain zombies, guardians and
        // cows are mixed with flagged ones (custom name, glowing, leashed, target, rider) and with
        // other types.
        for (String spawn : List.of("zombie 0.5 64 20.5", "zombie 1.5 64 20.5 name=Bob", "zombie 2.5 64 20.5 glowing",
                "zombie -1.5 64 20.5 leashed", "guardian -2.5 64 20.5 target", "guardian 3.5 64 22.5",
                "player 0.5 64 23.5", "ender_dragon 0.5 64 26.5", "end_crystal 2.5 64 26.5", "fishing_bobber 1.5 64 24.5",
                "lightning_bolt -1.5 64 24.5", "item_display -2.5 64 24.5", "leash_knot 3.5 64 24.5",
                "cow -3.5 64 26.5 rider", "cow 3.5 64 28.5")) {
            Main.command(mc, "spawn " + spawn);
        }
        // Thirteen names are expected. Three zombies appear out of four, one guardian out of two
        // and one cow out of two, so exactly three entities are culled. That is why the count
        // reaches 16 once nothing is culled.
        assertEquals(List.of("end_crystal", "ender_dragon", "fishing_bobber", "guardian", "leash_knot", "lightning_bolt",
                "item_display", "player", "player", "zombie", "zombie", "zombie=Bob", "cow").stream().sorted().toList(),
                drawn(10));

        // Blacklisting the three types that each had a culled member brings all 16 back.
        Session.config(mc, "entityBlacklist=minecraft:zombie,minecraft:cow,minecraft:guardian");
        assertEquals(16, drawn(3).size());
        // Session.config rewrites the whole file, so the blacklist is gone here and only the new
        // minimum distance applies. With it, every entity behind the wall is still drawn.
        Session.config(mc, "occlusionMinDistance=30");
        assertEquals(16, drawn(3).size());
        // This file again holds only one line: a maximum distance of 16 on its own also keeps all
        // 16 drawn.
        Session.config(mc, "occlusionMaxDistance=16");
        assertEquals(16, drawn(3).size());
    }

    @Test
    void verdictsComeFromTheCachesUntilABlockChangeOrAMoveAndABudgetSkipIsNotCached() {
        Main.command(mc, "join caches");
        wall(Blocks.STONE);
        Entity hidden = zombie(0.5, 20.5);
        Entity seen = zombie(0.5, 8.5);
        // After ten still frames, both verdicts are served from the caches. No ray is cast, and
        // the hidden and the seen zombie each count one hit.
        frames(10);
        assertEquals(0, CullingState.raysCast);
        assertEquals(2, CullingState.hiddenCacheHits + CullingState.visibleCacheHits);

        // A block change, even one away from both zombies, drops the cached verdicts, so the next
        // frame casts rays again.
        Main.command(mc, "set 8 64 30 stone");
        frames(1);
        assertTrue(CullingState.raysCast > 0);
        frames(1);
        // Moving the camera also forces every verdict to be recomputed. That frame has no cache
        // hit, yet only the zombie in front of the wall is drawn.
        mc.player.setPos(0.5, 64, 1.5);
        frames(1);
        assertEquals(0, CullingState.hiddenCacheHits + CullingState.visibleCacheHits);
        assertEquals(List.of(seen), frames(1));

        // Removing the hidden zombie and clearing the visible cache leaves the seen zombie
        // uncached. With spentNanos one past the budget, shouldCull skips the ray test and returns
        // false, so the entity is drawn. The map stays empty, which shows a skipped verdict is not
        // stored.
        mc.level.removeEntity(hidden);
        CullingState.VISIBLE_ENTITY_VERSION.clear();
        CullingState.spentNanos = OnixConfig.budgetNanos + 1;
        assertFalse(EntityOcclusion.shouldCull(seen, CullingState.frustum, CullingState.camX, CullingState.camY, CullingState.camZ));
        assertTrue(Raycaster.lastVerdictWasBudgetSkip);
        assertTrue(CullingState.VISIBLE_ENTITY_VERSION.isEmpty());
    }

    @Test
    void afterSixtyFramesWithNothingCulledOnlyOneFrameInEightIsTested() {
        Main.command(mc, "join idle");
        zombie(0.5, 20.5);
        // Nothing is hidden here, so after 60 frames that cull nothing, entity culling runs only
        // one frame in eight. After 62 frames, counting over the next 16 frames finds exactly 2.
        frames(62);
        int tested = 0;
        for (int i = 0; i < 16; i++) {
            frames(1);
            if (CullingState.entityCullThisFrame) tested++;
        }
        assertEquals(2, tested);
        wall(Blocks.STONE);
        // Within eight frames, one tested frame sees the new wall and culls the zombie. After
        // that, the frames that follow run the test again.
        frames(8);
        assertEquals(List.of(), frames(2));
        assertTrue(CullingState.entityCullThisFrame);
    }

    @Test
    void aShaderModInTheModsFolderKeepsOcclusionOffAndSaysWhy() throws Exception {
        // Writes a minimal mod descriptor carrying a shader mod's id into the game directory's
        // mods folder.
        Path iris = FabricLoader.getInstance().getGameDir().resolve("mods/iris");
        Files.createDirectories(iris);
        Files.writeString(iris.resolve("fabric.mod.json"), "{\"id\": \"iris\"}");
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try {
            // Standard error goes to an autoflushing buffer so the warning can be checked after
            // the block. The finally block restores the stream, deletes the file and folder, and
            // resets the shader check so later tests run with occlusion available.
            System.setErr(new PrintStream(log, true));
            Main.command(mc, "join shaders");
            Session.config(mc);
            wall(Blocks.STONE);
            Entity zombie = zombie(0.5, 20.5);
            // The zombie behind the stone wall is still drawn after three frames, so occlusion
            // stayed off.
            assertEquals(List.of(zombie), frames(3));
        } finally {
            System.setErr(err);
            Files.delete(iris.resolve("fabric.mod.json"));
            Files.delete(iris);
            CullingState.resetShaderCheck();
        }
        assertTrue(log.toString().contains("shader mod detected — occlusion culling disabled"));
    }

    @Test
    void blockEntitiesOutsideTheViewAreNotDrawnABeaconAlwaysIsAndTheBlacklistKeepsATypeDrawn() throws Exception {
        Main.command(mc, "join blocks");
        wall(Blocks.STONE);
        Main.command(mc, "set 0 64 20 beacon");
        Main.command(mc, "set 1 64 20 chest");
        Main.command(mc, "set 14 64 1 chest"); // in the camera's section, outside the view
        Main.command(mc, "set 14 64 2 beacon");
        frames(20);
        Main.command(mc, "tp 0.5 64 0.5 1 0"); // a turn applies a new frustum
        // After the turn, only the two beacons are drawn. The chest behind the wall is occluded
        // and the chest beside the camera is outside the view, while a beacon sits in each of
        // those two places.
        assertEquals(List.of("minecraft:beacon", "minecraft:beacon"), blockEntities(1));
        // With block-entity occlusion off, the chest behind the wall is drawn again. The chest
        // outside the view still is not.
        Session.config(mc, "blockEntityOcclusionCulling=false");
        Main.command(mc, "tp 0.5 64 0.5 0 0");
        assertEquals(List.of("minecraft:beacon", "minecraft:beacon", "minecraft:chest"), blockEntities(1));
        // The rewritten file drops the previous line, so occlusion is back at its default. Yet
        // blacklisting chests draws both of them, behind the wall and outside the view.
        Session.config(mc, "blockEntityBlacklist=minecraft:chest");
        Main.command(mc, "tp 0.5 64 0.5 1 0");
        assertEquals(List.of("minecraft:beacon", "minecraft:beacon", "minecraft:chest", "minecraft:chest"), blockEntities(1));
    }

    /**
     * Sorted registry ids of the block entities drawn in the last of n frames.
     */
    private List<String> blockEntities(int n) {
        frames(n);
        return mc.levelRenderer.frame().blockEntities.stream()
                .map(d -> BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(d.blockEntity().getType()).toString()).sorted().toList();
    }
}
