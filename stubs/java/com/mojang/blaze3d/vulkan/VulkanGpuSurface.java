// Stand-in for Blaze3D's Vulkan surface: the swapchain a frame acquires a texture from and presents.
package com.mojang.blaze3d.vulkan;

public class VulkanGpuSurface {
    private static final int SWAPCHAIN_TEXTURES = 3;

    private int currentTexture = -1;
    private boolean acquired;
    private long framesPresented;

    public void acquireNextTexture() {
        if (acquired) throw new IllegalStateException("Texture " + currentTexture + " acquired and not yet presented");
        // Cycles through textures 0, 1, 2, 0 in turn; in Vulkan the driver chooses which swapchain
        // image comes next.
        currentTexture = (currentTexture + 1) % SWAPCHAIN_TEXTURES;
        acquired = true;
    }

    public void present() {
        if (!acquired) throw new IllegalStateException("No texture acquired to present");
        acquired = false;
        framesPresented++;
    }

    public int currentTexture() {
        return currentTexture;
    }

    public long framesPresented() {
        return framesPresented;
    }
}
