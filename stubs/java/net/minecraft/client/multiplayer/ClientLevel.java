// Stand-in for Minecraft's ClientLevel: the client's world of blocks, entities and block entities in memory.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientLevel extends Level implements CommandBuildContext {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    private final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final LevelRenderer levelRenderer;
    private long dayTime;

    public ClientLevel(LevelRenderer levelRenderer) {
        this.levelRenderer = levelRenderer;
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Above or below the build range this gives plain air, where Minecraft's level gives void
        // air.
        LevelChunk chunk = pos.getY() < getMinY() || pos.getY() > getMaxY() ? null
                : chunkSource.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    /** Sets a block as a server update would; flags are passed on to the renderer. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (pos.getY() < getMinY() || pos.getY() > getMaxY()) return false;
        LevelChunk chunk = chunkSource.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        // A column not yet loaded is created here so the block still lands; in Minecraft, setting
        // a block in a chunk the client has not loaded changes nothing.
        if (chunk == null) chunk = chunkSource.replaceWithPacketData(pos.getX() >> 4, pos.getZ() >> 4);
        BlockState old = chunk.setBlockState(pos, state);
        if (old == state) return false;
        BlockPos key = pos.immutable();
        blockEntities.remove(key);
        BlockEntity be = state.getBlock().newBlockEntity(key, state);
        if (be != null) blockEntities.put(key, be);
        getLightEngine().checkBlock(key);
        levelRenderer.blockChanged(key, old, state, flags);
        return true;
    }

    /** Light changes re-mesh the section, as a change the player did not make. */
    @Override
    public void onSectionLightChanged(int sectionX, int sectionY, int sectionZ) {
        levelRenderer.setSectionDirty(sectionX, sectionY, sectionZ);
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public Collection<BlockEntity> blockEntities() {
        return blockEntities.values();
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public List<Entity> entitiesForRendering() {
        return entities;
    }

    public int getEntityCount() {
        return entities.size();
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        // Every position reports plains; Minecraft's client level looks the biome up in the loaded
        // chunk data.
        return Biome.PLAINS;
    }

    public long getDefaultClockTime() {
        return dayTime;
    }

    /** One server tick of world time. */
    public void tickTime() {
        dayTime++;
    }
}
