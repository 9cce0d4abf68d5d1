// Stand-in for Minecraft's Gui: the open screen, the chat, the overlay message and the debug overlay.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class Gui {
    private final ChatComponent chat = new ChatComponent();
    private final DebugScreenOverlay debugOverlay;
    private Screen screen;
    private Component overlayMessage;

    public Gui(Minecraft minecraft) {
        this.debugOverlay = new DebugScreenOverlay(minecraft);
    }

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public ChatComponent getChat() {
        return chat;
    }

    public DebugScreenOverlay getDebugOverlay() {
        return debugOverlay;
    }

    public void setOverlayMessage(Component message) {
        this.overlayMessage = message;
    }

    public Component overlayMessage() {
        return overlayMessage;
    }

    /** Draws the GUI of this frame: the debug overlay (every frame; it shows itself only when on). */
    public void extractRenderState(GuiGraphicsExtractor graphics) {
        debugOverlay.extractRenderState(graphics);
    }
}
