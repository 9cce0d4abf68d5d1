// Stand-in for Minecraft's ClientChunkCache: the loaded chunk columns of the client level.
package net.minecraft.client.multiplayer;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.chunk.LevelChunk;

public class ClientChunkCache {
    private final ClientLevel level;
    private final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    private static long key(int x, int z) {
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }

    public LevelChunk getChunk(int x, int z) {
        return chunks.get(key(x, z));
    }

    /** A chunk packet arrived: the column at x, z is (re)loaded, empty of blocks. */
    public LevelChunk replaceWithPacketData(int x, int z) {
        LevelChunk chunk = new LevelChunk(level, x, z);
        chunks.put(key(x, z), chunk);
        return chunk;
    }

    public int getLoadedChunksCount() {
        return chunks.size();
    }
}
