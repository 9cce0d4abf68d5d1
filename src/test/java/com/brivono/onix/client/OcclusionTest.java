package com.brivono.onix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 4 and 5, through the launched client: what a stone wall hides is not drawn. */
class OcclusionTest {
    private final Minecraft mc = Minecraft.getInstance();

    @AfterEach
    void leave() {
        mc.disconnect();
    }

    private void wall(Block block) {
        for (int x = -4; x <= 4; x++)
            for (int y = 60; y <= 70; y++) mc.level.setBlock(new BlockPos(x, y, 10), block.defaultBlockState(), 0);
    }

    private List<Entity> frames(int n) {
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

        assertEquals(List.of(), frames(20));
        List<LevelRenderer.DrawnBlockEntity> drawn = mc.levelRenderer.frame().blockEntities;
        assertEquals(1, drawn.size());
        assertEquals(new BlockPos(0, 64, 5), drawn.get(0).blockEntity().getBlockPos());

        wall(Blocks.GLASS);
        assertTrue(frames(20).contains(zombie));
        assertEquals(2, mc.levelRenderer.frame().blockEntities.size());
    }
}
