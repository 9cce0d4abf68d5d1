// Stand-in for Minecraft's DebugScreenEntries: ids of the debug entries.
package net.minecraft.client.gui.components.debug;

import net.minecraft.resources.Identifier;

public final class DebugScreenEntries {
    public static final Identifier GPU_UTILIZATION = Identifier.withDefaultNamespace("gpu_utilization");

    private DebugScreenEntries() {
    }
}
