/*
 * Accessor interface applied to ModelPart that gives the geometry cache code read access to the
 * part's private name-to-child map.
 */
package com.brivono.onix.client.mixin;

import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes ModelPart#children. */
@Mixin(ModelPart.class)
public interface ModelPartAccessor {
    @Accessor("children")
    Map<String, ModelPart> onyx$children();
}
