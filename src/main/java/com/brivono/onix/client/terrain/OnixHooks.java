package com.brivono.onix.client.terrain;

/**
 * Marker interfaces for the terrain pipeline hook points.
 */
public final class OnixHooks {
    /**
     * Only a holder for the nested marker interfaces; never instantiated.
     */
    private OnixHooks() {}

    /** Section submit hook. */
    public interface Submit {}

    /** Stride hook. */
    public interface Stride {}

    /** Arena hook. */
    public interface Arena {}

    /** Mesh upload hook. */
    public interface Upload {}

    /** Geometry capture hook. */
    public interface Capture {}
}
