// Stand-in for Minecraft's ServerData: a multiplayer server entry (the session only plays single-player).
package net.minecraft.client.multiplayer;

public class ServerData {
    public String ip;

    public ServerData(String ip) {
        this.ip = ip;
    }
}
