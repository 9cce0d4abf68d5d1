// Stand-in for Minecraft's DebugScreenEntryStatus: where a debug entry shows.
package net.minecraft.client.gui.components.debug;

public enum DebugScreenEntryStatus {
    ALWAYS_ON, IN_OVERLAY, NEVER
}
