// Stand-in for Minecraft 1.20.1's net.minecraft.server.players.PlayerList: only what Polis calls. A host joins and
// drops players with placeNewPlayer / remove.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final int maxPlayers;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server, int maxPlayers) {
        this.server = server;
        this.maxPlayers = maxPlayers;
    }

    /** placeNewPlayer: online, and in its level. */
    public void placeNewPlayer(ServerPlayer player) {
        // No login event is posted here; with Forge, Minecraft posts PlayerLoggedInEvent as a
        // player is placed.
        players.add(player);
        if (player.m_9236_() instanceof ServerLevel level) level.addEntity(player);
    }

    /** remove */
    public void remove(ServerPlayer player) {
        players.remove(player);
        if (player.m_9236_() instanceof ServerLevel level) level.removeEntity(player);
    }

    /** getPlayerByName: any case, as vanilla; null when not online. */
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** getPlayer: null when not online. */
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    /** getPlayers */
    public List<ServerPlayer> m_11314_() { return players; }

    /** getPlayerCount */
    public int m_11309_() { return players.size(); }

    /** getMaxPlayers */
    public int m_11310_() { return maxPlayers; }

    /** broadcastSystemMessage: to the console and every player. */
    public void m_240416_(Component message, boolean overlay) {
        server.m_213846_(message);
        for (ServerPlayer p : players) p.m_240418_(message, overlay);
    }
}
