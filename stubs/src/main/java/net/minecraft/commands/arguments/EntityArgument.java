// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.EntityArgument: only what Polis calls (the
// one-player form). Reads a player name, a UUID or @s / @p / @r, and finds the player when the command runs.
package net.minecraft.commands.arguments;

import java.util.List;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class EntityArgument implements ArgumentType<String> {
    private EntityArgument() {}

    /** player */
    public static EntityArgument m_91466_() { return new EntityArgument(); }

    @Override public String parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            int start = reader.getCursor();
            reader.skip();
            char kind = reader.canRead() ? reader.read() : ' ';
            // Vanilla gives @a, @e and unknown letters their own errors and parses bracketed
            // arguments; here any letter but s, p or r gets this one error, and brackets stay
            // unread.
            if (kind != 's' && kind != 'p' && kind != 'r') {
                reader.setCursor(start);
                throw new CommandSyntaxException("Only one player is allowed, but the provided selector allows more than one");
            }
            return "@" + kind;
        }
        String name = reader.readUnquotedString();
        if (name.isEmpty()) throw new CommandSyntaxException("Invalid name or UUID at position " + reader.getCursor());
        return name;
    }

    /** getPlayer */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        String who = ctx.getArgument(name, String.class);
        CommandSourceStack source = ctx.getSource();
        List<ServerPlayer> online = source.m_81377_().m_6846_().m_11314_();
        ServerPlayer found;
        // Vanilla refuses selectors to sources below permission level 2, but this stub makes no
        // such check.
        switch (who) {
            case "@s": found = source.m_230896_(); break;
            case "@p": found = nearest(online, source); break;
            case "@r": found = online.isEmpty() ? null : online.get((int) (Math.random() * online.size())); break;
            default: found = byNameOrId(source, who);
        }
        if (found == null) throw new CommandSyntaxException("No player was found");
        return found;
    }

    private static ServerPlayer byNameOrId(CommandSourceStack source, String who) {
        ServerPlayer named = source.m_81377_().m_6846_().m_11255_(who);
        if (named != null) return named;
        try {
            return source.m_81377_().m_6846_().m_11259_(java.util.UUID.fromString(who));
        } catch (IllegalArgumentException notUuid) {
            return null;
        }
    }

    private static ServerPlayer nearest(List<ServerPlayer> online, CommandSourceStack source) {
        ServerPlayer best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ServerPlayer p : online) {
            if (p.m_9236_() != source.m_81372_()) continue;
            double d = new Vec3(p.m_20185_(), p.m_20186_(), p.m_20189_()).m_82557_(source.m_81371_());
            if (d < bestDistance) {
                best = p;
                bestDistance = d;
            }
        }
        return best;
    }
}
