// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.Packet: a type only (the parameter of send).
package net.minecraft.network.protocol;

/**
 * Has no write or handle method, unlike Minecraft's Packet.
 */
public interface Packet<T> {
}
