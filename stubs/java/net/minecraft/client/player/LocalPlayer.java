// Stand-in for Minecraft's LocalPlayer: the player the camera follows; its messages go to the GUI.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft, ClientLevel level) {
        super(EntityType.PLAYER, level);
        this.minecraft = minecraft;
    }

    public void sendSystemMessage(Component message) {
        minecraft.gui.getChat().addMessage(message);
    }

    public void sendOverlayMessage(Component message) {
        minecraft.gui.setOverlayMessage(message);
    }
}
