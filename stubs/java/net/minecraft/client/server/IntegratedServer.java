// Stand-in for Minecraft's IntegratedServer: ticks the single-player world and measures its tick time.
package net.minecraft.client.server;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.storage.WorldData;

public class IntegratedServer {
    private final WorldData worldData;
    private final ClientLevel level;
    private final long[] tickTimesNanos = new long[100];
    private int tickCount;
    private long slowTickMillis;

    public IntegratedServer(String levelName, ClientLevel level) {
        this.worldData = new WorldData(levelName);
        this.level = level;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    /** Makes every following tick take at least this long (0: back to normal). */
    public void setSlowTickMillis(long millis) {
        this.slowTickMillis = millis;
    }

    public void tickServer() {
        long t0 = System.nanoTime();
        level.tickTime();
        if (slowTickMillis > 0) {
            try {
                Thread.sleep(slowTickMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        tickTimesNanos[tickCount++ % tickTimesNanos.length] = System.nanoTime() - t0;
    }

    /** Mean of the last 100 tick times. */
    public long getAverageTickTimeNanos() {
        int n = Math.min(tickCount, tickTimesNanos.length);
        long sum = 0;
        for (int i = 0; i < n; i++) sum += tickTimesNanos[i];
        return n == 0 ? 0 : sum / n;
    }
}
