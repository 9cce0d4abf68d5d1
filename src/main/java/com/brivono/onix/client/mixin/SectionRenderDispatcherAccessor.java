/*
 * Accessor interface on the section render dispatcher that returns its private task queue field,
 * so other code can reach pending section work without reflection.
 */
package com.brivono.onix.client.mixin;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.chunk.SectionTaskDynamicQueue;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the section render dispatcher's task queue. */
@Mixin(SectionRenderDispatcher.class)
public interface SectionRenderDispatcherAccessor {
    @Accessor("queue")
    SectionTaskDynamicQueue onyx$queue();
}
