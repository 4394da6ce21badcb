// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ServerData: only what Polis reads.
package net.minecraft.client.multiplayer;

public class ServerData {
    /** ip: the address as typed. */
    public String f_105363_;

    public ServerData(String ip) {
        this.f_105363_ = ip;
    }
}
