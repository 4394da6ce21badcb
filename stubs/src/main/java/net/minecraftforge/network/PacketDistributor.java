// Stand-in for Forge's net.minecraftforge.network.PacketDistributor: who a client-bound message goes to.
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {

    /** One player. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>();

    public PacketTarget with(Supplier<T> target) {
        return new PacketTarget(this, target);
    }

    public record PacketTarget(PacketDistributor<?> distributor, Supplier<?> target) {}
}
