// Stand-in for Minecraft's Biome: the level has one, plains.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Biome {
    public static final Holder<Biome> PLAINS =
            new Holder<>(new ResourceKey<>(Identifier.withDefaultNamespace("plains")), new Biome());
}
