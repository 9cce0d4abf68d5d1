/*
 * Accessor interface that reads a sprite coordinate expander's wrapped vertex consumer and its
 * sprite. The model-part cache uses them to reach the real sink and to key captured geometry by
 * sprite.
 */
package com.brivono.onix.client.mixin;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.SpriteCoordinateExpander;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SpriteCoordinateExpander.class)
public interface SpriteCoordinateExpanderAccessor {
    @Accessor("delegate")
    VertexConsumer onyx$delegate();

    @Accessor("sprite")
    TextureAtlasSprite onyx$sprite();
}
