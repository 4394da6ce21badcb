// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.coordinates.BlockPosArgument: only what Polis
// calls. Reads "x y z", each a whole number or ~ with an optional offset.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

public class BlockPosArgument implements ArgumentType<Coordinates> {
    private BlockPosArgument() {}

    /** blockPos */
    public static BlockPosArgument m_118239_() { return new BlockPosArgument(); }

    /** getBlockPos, without vanilla's loaded-chunk check */
    public static BlockPos m_264582_(CommandContext<CommandSourceStack> ctx, String name) {
        return ctx.getArgument(name, Coordinates.class).blockPos(ctx.getSource());
    }

    @Override public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double[] v = new double[3];
        boolean[] rel = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    reader.setCursor(start);
                    throw new CommandSyntaxException("Incomplete (expected 3 coordinates) at position " + start);
                }
                reader.skip();
            }
            // Vanilla reads ^ as a local coordinate relative to the source's rotation; this stub
            // throws instead.
            if (reader.canRead() && reader.peek() == '^') throw new CommandSyntaxException("Local coordinates are not supported here");
            rel[i] = reader.canRead() && reader.peek() == '~';
            if (rel[i]) {
                reader.skip();
                v[i] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0;
            } else {
                v[i] = reader.readInt();
            }
        }
        return new Coordinates(v[0], rel[0], v[1], rel[1], v[2], rel[2]);
    }
}
