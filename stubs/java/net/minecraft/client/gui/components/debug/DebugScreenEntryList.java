// Stand-in for Minecraft's DebugScreenEntryList: whether the F3 overlay is up and each entry's status.
package net.minecraft.client.gui.components.debug;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class DebugScreenEntryList {
    private final Map<Identifier, DebugScreenEntryStatus> statuses = new HashMap<>();
    private boolean overlayVisible;

    public boolean isOverlayVisible() {
        return overlayVisible;
    }

    public void setOverlayVisible(boolean visible) {
        this.overlayVisible = visible;
    }

    public void toggleOverlay() {
        overlayVisible = !overlayVisible;
    }

    public void setStatus(Identifier entry, DebugScreenEntryStatus status) {
        statuses.put(entry, status);
    }

    public DebugScreenEntryStatus getStatus(Identifier entry) {
        return statuses.getOrDefault(entry, DebugScreenEntryStatus.NEVER);
    }
}
