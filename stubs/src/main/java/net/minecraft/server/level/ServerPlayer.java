// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerPlayer: only what Polis calls. Made with
// new ServerPlayer(server, level, profile); join it to the server with server.m_6846_().placeNewPlayer(player).
// What it is told lands in received (chat) and actionBar, and goes to messageSink when a host sets one.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;

public class ServerPlayer extends Player {
    /** What the tab-list refresh does; a host may post Forge's TabListNameFormat from here. */
    public static volatile Consumer<ServerPlayer> tabListRefresher = p -> {};

    /** server */
    public final MinecraftServer f_8924_;
    /** connection */
    public ServerGamePacketListenerImpl f_8906_ = new ServerGamePacketListenerImpl(this);
    /** Operator level, 0 to 4. */
    public int permissionLevel;
    public final List<Component> received = Collections.synchronizedList(new ArrayList<>());
    public final List<Component> actionBar = Collections.synchronizedList(new ArrayList<>());
    public volatile Consumer<Component> messageSink;
    /** Sounds played to this player alone (playNotifySound). */
    public final List<SoundEvent> heard = Collections.synchronizedList(new ArrayList<>());
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private long lastActionTime = Util.m_137550_();
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
    }

    /**
     * Reads the public field; Minecraft asks the server for the profile's operator level.
     */
    @Override public boolean m_20310_(int level) { return permissionLevel >= level; }

    /** sendSystemMessage */
    @Override public void m_213846_(Component message) { m_240418_(message, false); }

    /** sendSystemMessage(message, overlay) */
    public void m_240418_(Component message, boolean overlay) {
        (overlay ? actionBar : received).add(message);
        Consumer<Component> sink = messageSink;
        if (sink != null) sink.accept(message);
    }

    @Override public void m_5661_(Component message, boolean actionBar) { m_240418_(message, actionBar); }

    /**
     * Source, volume and pitch are dropped; Minecraft sends them to the client.
     */
    @Override public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) { heard.add(sound); }

    /** getStats */
    public ServerStatsCounter m_8951_() { return stats; }

    /** getAdvancements */
    public PlayerAdvancements m_8960_() { return advancements; }

    /** getLastActionTime (Util.m_137550_ millis) */
    public long m_8956_() { return lastActionTime; }

    /** resetLastActionTime */
    public void m_9243_() { lastActionTime = Util.m_137550_(); }

    /** teleportTo: moves to the level and spot, facing as given. */
    public void m_8999_(ServerLevel to, double x, double y, double z, float yRot, float xRot) {
        to.addEntity(this);
        setPos(x, y, z);
        setRot(yRot, xRot);
    }

    /** refreshTabListName (Forge) */
    public void refreshTabListName() { tabListRefresher.accept(this); }

    /** serverLevel */
    public ServerLevel m_284548_() { return (ServerLevel) level; }

    /** openMenu: the menu open is closed, then the provider's opens; Forge posts both, as it does in the game. */
    public OptionalInt m_5893_(MenuProvider provider) {
        if (f_36096_ != f_36095_) MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, f_36096_));
        f_36096_ = f_36095_;
        // Counts on past 100 here; Minecraft wraps its container id from 100 back to 1.
        AbstractContainerMenu menu = provider.m_7208_(++containerCounter, m_150109_(), this);
        if (menu == null) return OptionalInt.empty();
        f_36096_ = menu;
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
        return OptionalInt.of(containerCounter);
    }
}
