// Stand-in for Minecraft 1.20.1's net.minecraft.server.MinecraftServer: only what Polis calls. Made with
// new MinecraftServer(worldFolder); its levels join it as they are made (new ServerLevel(server, ...)); tick()
// advances the tick count and every level's clock and runs the tasks queued with execute. The console's messages
// go to console.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

public class MinecraftServer extends BlockableEventLoop<Runnable> {
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final RegistryAccess.Frozen registries = new RegistryAccess.Frozen() {};
    private int tickCount;
    public volatile Consumer<Component> console = message -> System.out.println(message.getString());

    /** A server on ./world. */
    public MinecraftServer() { this(Path.of("world")); }

    public MinecraftServer(Path worldFolder) { this(worldFolder, 20); }

    public MinecraftServer(Path worldFolder, int maxPlayers) {
        super("Server");
        this.worldFolder = worldFolder;
        this.playerList = new PlayerList(this, maxPlayers);
    }

    public void addLevel(ServerLevel level) { levels.put(level.m_46472_(), level); }

    /** One server tick. */
    public void tick() {
        tickCount++;
        // Only the game time moves here; Minecraft's server tick also ticks each level.
        for (ServerLevel level : levels.values()) level.setGameTime(level.m_46467_() + 1);
        m_18699_();
    }

    /** overworld */
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }

    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() { return new ArrayList<>(levels.values()); }

    /** getWorldPath */
    public Path m_129843_(LevelResource resource) { return worldFolder.resolve(resource.m_78187_()).normalize(); }

    /** getAdvancements */
    public ServerAdvancementManager m_129889_() { return advancements; }

    /** getWorldData: its level name is the world folder's name. */
    public WorldData m_129910_() {
        // Minecraft takes the level name from the saved world data, not from the folder name.
        Path name = worldFolder.toAbsolutePath().normalize().getFileName();
        return () -> name == null ? "world" : name.toString();
    }

    /** getTickCount */
    public int m_129921_() { return tickCount; }

    /** registryAccess */
    public RegistryAccess.Frozen m_206579_() { return registries; }

    /** getPlayerList */
    public PlayerList m_6846_() { return playerList; }

    /** getPlayerCount */
    public int m_7416_() { return playerList.m_11309_(); }

    /** getMaxPlayers */
    public int m_7418_() { return playerList.m_11310_(); }

    /** sendSystemMessage: to the console. */
    public void m_213846_(Component message) { console.accept(message); }
}
