// Stand-in for Minecraft's ClientPacketListener: the connection to the integrated server.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.networking.v1.PacketSender;

public class ClientPacketListener implements PacketSender {
    private final ClientLevel level;

    public ClientPacketListener(ClientLevel level) {
        this.level = level;
    }

    public ClientLevel getLevel() {
        return level;
    }
}
