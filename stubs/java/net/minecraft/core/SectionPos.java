// Stand-in for Minecraft's SectionPos: 16x16x16 section coordinates packed to a long.
package net.minecraft.core;

public final class SectionPos {
    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFF) << 42 | ((long) z & 0x3FFFFF) << 20 | (long) y & 0xFFFFF;
    }

    public static long asLong(BlockPos pos) {
        return asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
    }

    private SectionPos() {
    }
}
