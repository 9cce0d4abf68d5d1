// Stand-in for Minecraft's DeltaTracker: here every frame runs exactly one tick, so the partial
// tick of a rendered frame is always 0.
package net.minecraft.client;

public class DeltaTracker {
    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return 0.0F;
    }
}
