// Stand-in for Minecraft's SectionUpdateTracker: marks render sections dirty, remembering whether the player caused it.
package net.minecraft.client;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

public class SectionUpdateTracker {
    private final SectionRenderDispatcher dispatcher;

    public SectionUpdateTracker(SectionRenderDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setDirty(int x, int y, int z, boolean playerChanged) {
        SectionRenderDispatcher.RenderSection section = dispatcher.getSection(x, y, z);
        if (section != null) section.dirtyState().setDirty(playerChanged);
    }

    /** A section's rebuild state. */
    public static class SectionDirtyState {
        private boolean dirty;
        private boolean playerChanged;

        public boolean isDirty() {
            return dirty;
        }

        public boolean isDirtyFromPlayer() {
            return dirty && playerChanged;
        }

        public void setDirty(boolean playerChanged) {
            this.playerChanged = dirty ? this.playerChanged || playerChanged : playerChanged;
            this.dirty = true;
        }

        public void setNotDirty() {
            dirty = false;
            playerChanged = false;
        }
    }
}
