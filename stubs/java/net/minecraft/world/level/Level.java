// Stand-in for Minecraft's Level: blocks by position, light, height limits and dimension.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.lighting.LevelLightEngine;

public abstract class Level implements BlockAndLightGetter {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(Identifier.withDefaultNamespace("overworld"));

    private final LevelLightEngine lightEngine = new LevelLightEngine(this);

    public int getMinY() {
        return -64;
    }

    /** The highest block y, inclusive. */
    public int getMaxY() {
        return 319;
    }

    public ResourceKey<Level> dimension() {
        return OVERWORLD;
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    /** Called by the light engine for each section whose light may have changed. */
    public void onSectionLightChanged(int sectionX, int sectionY, int sectionZ) {
    }

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return lightEngine.getLightValue(layer, pos);
    }
}
