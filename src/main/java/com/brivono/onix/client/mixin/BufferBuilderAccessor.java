package com.brivono.onix.client.mixin;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Access to BufferBuilder's internal build state and its static vertex-writing helpers.
 *  Accessor names carry an {@code onyx$} prefix so they can never collide with a target-method name. */
@Mixin(BufferBuilder.class)
public interface BufferBuilderAccessor {
    /**
     * Backing allocator the vertex bytes are written into.
     */
    @Accessor("buffer") ByteBufferBuilder onyx$buffer();
    @Accessor("vertices") int onyx$vertices();
    /** Overwrites the recorded vertex count. */
    @Accessor("vertices") void onyx$setVertices(int v);
    /** Moves the write cursor to the given address. */
    @Accessor("vertexPointer") void onyx$setVertexPointer(long p);
    @Accessor("elementsToFill") int onyx$elementsToFill();
    @Accessor("building") boolean onyx$building();
    @Accessor("entityFormat") boolean onyx$entityFormat();
    /** Primitive topology of the in-progress build. */
    @Accessor("primitiveTopology") PrimitiveTopology onyx$topology();

    /**
     * Mixin replaces these static bodies; the AssertionError is thrown only if the invoker was
     * never applied. Each helper writes at the raw memory address given as pos.
     */
    @Invoker("putVec3f")
    static void onyx$putVec3f(long pos, float x, float y, float z) { throw new AssertionError(); }
    @Invoker("putRgba")
    static void onyx$putRgba(long pos, int color) { throw new AssertionError(); }
    @Invoker("putPackedUv")
    static void onyx$putPackedUv(long pos, int packedUv) { throw new AssertionError(); }
    @Invoker("putNormals")
    static void onyx$putNormals(long pos, float x, float y, float z) { throw new AssertionError(); }
}
