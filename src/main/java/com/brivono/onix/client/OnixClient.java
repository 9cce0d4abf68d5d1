/*
 * Ties the client's setup to the connection lifecycle: config and commands are set up once at
 * startup, then each join or disconnect clears culling state and FPS statistics and tells the
 * terrain multidraw which way the world changed.
 */
package com.brivono.onix.client;

import com.brivono.onix.Onix;
import com.brivono.onix.client.terrain.TerrainMultidraw;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

/** Client-side entrypoint: loads the config, registers commands and resets per-world state on join and disconnect. */
public class OnixClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        OnixConfig.load();
        OnixCommands.register();
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            CullingState.reset();
            // Only the FPS counters are cleared here; the smoothed CPU and GPU readings keep their
            // values across worlds.
            F3Stats.reset();
            TerrainMultidraw.onWorldJoin();
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            CullingState.reset();
            F3Stats.reset();
            TerrainMultidraw.onWorldLeave();
            // Hides the debug overlay after leaving, skipped when debugEntries is null.
            if (client.debugEntries != null) client.debugEntries.setOverlayVisible(false);
        });
        Onix.LOGGER.info("Onix client initialized — occlusion culling engine armed");
    }
}
