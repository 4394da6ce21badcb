// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.LocalPlayer: the player at this client.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    /** The chat lines shown to this player, oldest first, for a host to read. */
    public final List<Component> chat = new ArrayList<>();

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    @Override
    public void m_213846_(Component message) { chat.add(message); }
}
