package com.brivono.onix.client.mixin;

import com.brivono.onix.client.BeModelGeometry;
import com.brivono.onix.client.OnixConfig;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SpriteCoordinateExpander;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Caches a part's recursive vanilla geometry and replays it by matrix
 * transform (see {@link BeModelGeometry}).
 */
@Mixin(ModelPart.class)
public abstract class ModelPartMixin {

    /**
     * One geometry entry per sink key, a sprite or NO_SPRITE. Created on first capture; most parts
     * need only a few keys.
     */
    @Unique private HashMap<Object, BeModelGeometry.Geom> onyx$geom;

    // Seen-twice latch: a pose is captured only on its second consecutive
    // render, bounding cache churn.
    @Unique private int onyx$lastHash;
    /**
     * The flag keeps an unset lastHash of 0 from matching a real pose hash of 0.
     */
    @Unique private boolean onyx$hashSeen;

    // require=0 means the wrap is simply absent if it cannot be applied.
    @WrapMethod(
            method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V",
            require = 0)
    private void onyx$cachedRender(PoseStack poses, VertexConsumer vertices, int light, int overlay, int tint,
            Operation<Void> original) {
        // The cache and the static depth counter are only touched on the render thread.
        if (!OnixConfig.beGeometryCache
                || BeModelGeometry.depth > 0 // nested part inside a cached render
                || !Minecraft.getInstance().isSameThread()) {
            original.call(poses, vertices, light, overlay, tint);
            return;
        }
        try {
            onyx$cachedRenderGuarded(poses, vertices, light, overlay, tint, original);
        } catch (Throwable t) {
            // Report the failure and fall back to the vanilla render.
            BeModelGeometry.depth = 0;
            BeModelGeometry.reportCacheError(t);
            original.call(poses, vertices, light, overlay, tint);
        }
    }

    @Unique
    private void onyx$cachedRenderGuarded(PoseStack poses, VertexConsumer vertices, int light, int overlay, int tint,
            Operation<Void> original) {
        // Only two sink shapes are understood; anything else renders
        // through vanilla unchanged.
        Class<?> sc = vertices.getClass();
        VertexConsumer sink;
        TextureAtlasSprite sprite;
        Object key;
        // Exact class match; subclasses fall through to vanilla.
        if (sc == SpriteCoordinateExpander.class) {
            SpriteCoordinateExpanderAccessor ex = (SpriteCoordinateExpanderAccessor) vertices;
            sink = ex.onyx$delegate();
            sprite = ex.onyx$sprite();
            // Keyed by sprite, so one part drawn with different sprites keeps separate geometry.
            key = sprite;
        } else if (OnixConfig.entityGeometryCache && sc == BufferBuilder.class) {
            // Entity scope (behind the beGeometryCache master gate): a plain
            // BufferBuilder with no sprite wrap.
            sink = vertices;
            sprite = null;
            key = BeModelGeometry.NO_SPRITE;
        } else {
            BeModelGeometry.winVanilla++;
            original.call(poses, vertices, light, overlay, tint);
            return;
        }

        // A cached entry is reused only while its hash equals the current pose hash.
        int hash = BeModelGeometry.poseHash((ModelPart) (Object) this);
        BeModelGeometry.Geom g = onyx$geom == null ? null : onyx$geom.get(key);
        if (g != null && g.hash == hash) {
            // Raising depth makes nested child parts render through vanilla, not their own caches.
            if (g.uncacheable()) {
                // Known uncacheable geometry under this key: render vanilla
                // under the real pose.
                BeModelGeometry.depth++;
                try {
                    original.call(poses, vertices, light, overlay, tint);
                } finally {
                    BeModelGeometry.depth--;
                }
                return;
            }
            // Replay applies poses.last(), so cached geometry must be in identity pose.
            BeModelGeometry.replay(g, poses.last(), sink, tint, overlay, light);
            return;
        }

        BeModelGeometry.depth++;
        try {
            // Capture happens only on the second consecutive render with the same hash.
            if (onyx$hashSeen && onyx$lastHash == hash) {
                BeModelGeometry.Capture cap = new BeModelGeometry.Capture(sprite);
                // Capture into an identity-pose stack, then transform into
                // the real pose on replay.
                original.call(new PoseStack(), cap, light, overlay, tint);
                BeModelGeometry.Geom fresh = cap.toGeom(hash);
                if (onyx$geom == null) onyx$geom = new HashMap<>(4);
                // Overwrites any previous entry for this key, including one with an older hash.
                onyx$geom.put(key, fresh);
                if (!fresh.uncacheable()) {
                    // The capture went to the recorder; replay it to the real sink.
                    BeModelGeometry.replay(fresh, poses.last(), sink, tint, overlay, light);
                    return;
                }
            }

            // First sighting of this pose, or an uncacheable capture: vanilla
            // renders straight to the real sink.
            onyx$lastHash = hash;
            onyx$hashSeen = true;
            BeModelGeometry.winVanilla++;
            original.call(poses, vertices, light, overlay, tint);
        } finally {
            BeModelGeometry.depth--;
        }
    }
}
