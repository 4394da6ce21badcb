// Stand-in for Minecraft 1.20.1's net.minecraft.commands.CommandSourceStack: only what Polis calls. Who ran a command,
// where, and with what rights. CommandSourceStack.of(player) is a player's own; console(server) the server's.
// Replies go to the player (ServerPlayer.m_213846_), or to the server console when there is none.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final ServerPlayer player;
    private final int permissionLevel;
    private final String textName;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, ServerPlayer player,
            int permissionLevel, String textName) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.player = player;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
    }

    /** A player's own source: where they stand, with their operator level. */
    public static CommandSourceStack of(ServerPlayer player) {
        return new CommandSourceStack(player.f_8924_, (ServerLevel) player.m_9236_(),
                new Vec3(player.m_20185_(), player.m_20186_(), player.m_20189_()), player, player.permissionLevel,
                player.m_36316_().getName());
    }

    /** getPlayer: null when a player did not run it. */
    public ServerPlayer m_230896_() { return player; }

    /** sendSuccess: to the source; when broadcast, also to the other operators and the console, as vanilla. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        Component said = message.get();
        tell(said);
        // Unlike Minecraft, no game rule is read, and any player above level 0 counts as an
        // operator.
        if (!broadcastToOps || server == null) return;
        Component admin = Component.m_237110_("chat.type.admin", textName, said)
                .m_130940_(ChatFormatting.GRAY).m_130940_(ChatFormatting.ITALIC);
        for (ServerPlayer op : server.m_6846_().m_11314_()) {
            if (op != player && op.permissionLevel > 0) op.m_213846_(admin);
        }
        if (player != null) server.m_213846_(admin);
    }

    /** sendFailure: in red, as vanilla shows it. */
    public void m_81352_(Component message) { tell(message.m_6881_().m_130940_(ChatFormatting.RED)); }

    private void tell(Component message) {
        if (player != null) player.m_213846_(message);
        else if (server != null) server.m_213846_(message);
    }

    /** hasPermission */
    public boolean m_6761_(int level) { return permissionLevel >= level; }

    /** getTextName */
    public String m_81368_() { return textName; }

    /** getPosition */
    public Vec3 m_81371_() { return position; }

    /** getLevel */
    public ServerLevel m_81372_() { return level; }

    /** getServer */
    public MinecraftServer m_81377_() { return server; }
}
