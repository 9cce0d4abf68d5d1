// Stand-in for Minecraft's LightCoordsUtil: packs block and sky light into the lightmap coordinates.
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndLightGetter;
import net.minecraft.world.level.LightLayer;

public final class LightCoordsUtil {
    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    public static int getLightCoords(BlockAndLightGetter level, BlockPos pos) {
        int sky = level.getBrightness(LightLayer.SKY, pos);
        // Unlike Minecraft, emissive-rendering blocks don't get full brightness here.
        int block = Math.max(level.getBrightness(LightLayer.BLOCK, pos), level.getBlockState(pos).getLightEmission());
        return pack(block, sky);
    }

    private LightCoordsUtil() {
    }
}
