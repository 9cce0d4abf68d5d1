// Stand-in for Fabric API's FabricClientCommandSource: client command output goes to the chat.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class FabricClientCommandSource {
    private final Minecraft client;

    public FabricClientCommandSource(Minecraft client) {
        this.client = client;
    }

    public Minecraft getClient() {
        return client;
    }

    public void sendFeedback(Component message) {
        client.gui.getChat().addMessage(message);
    }

    /**
     * Adds it unstyled here; Fabric API shows errors in red.
     */
    public void sendError(Component message) {
        client.gui.getChat().addMessage(message);
    }
}
