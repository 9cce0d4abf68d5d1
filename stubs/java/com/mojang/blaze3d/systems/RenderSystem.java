// Stand-in for Blaze3D's RenderSystem: owns the render device and the window's event poll.
package com.mojang.blaze3d.systems;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class RenderSystem {
    private static GpuDevice device;
    private static final Queue<Runnable> pendingEvents = new ConcurrentLinkedQueue<>();

    private RenderSystem() {
    }

    /** Creates the device for the backend named in options.txt: "vulkan" or "opengl". */
    public static void initRenderer(String backend) {
        device = new GpuDevice(backend);
    }

    /** Null until initRenderer. */
    public static GpuDevice getDevice() {
        return device;
    }

    /** Queues a window event (a key press, say) for the next pollEvents, as a window system would. */
    public static void postEvent(Runnable event) {
        pendingEvents.add(event);
    }

    /** Delivers the window events that arrived since the last poll. */
    public static void pollEvents() {
        Runnable event;
        while ((event = pendingEvents.poll()) != null) event.run();
    }
}
