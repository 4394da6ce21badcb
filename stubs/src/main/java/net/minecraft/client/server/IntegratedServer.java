// Stand-in for Minecraft 1.20.1's net.minecraft.client.server.IntegratedServer: the single-player server.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
}
