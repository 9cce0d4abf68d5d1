package com.brivono.onix.client;

import org.joml.Vector3f;

/**
 * Per-thread scratch vectors, so callers on different threads neither share an
 * instance nor allocate per use. One normal and one position per thread.
 */
public final class VertexScratch {
    /**
     * get() returns the same instance on a thread each time, so copy the values before keeping
     * them.
     */
    public static final ThreadLocal<Vector3f> NRM = ThreadLocal.withInitial(Vector3f::new);
    public static final ThreadLocal<Vector3f> POS = ThreadLocal.withInitial(Vector3f::new);

    private VertexScratch() {
    }
}
