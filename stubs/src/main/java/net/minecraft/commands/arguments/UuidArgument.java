// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.UuidArgument: only what Polis calls.
package net.minecraft.commands.arguments;

import java.util.UUID;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;

public class UuidArgument implements ArgumentType<UUID> {
    private UuidArgument() {}

    /** uuid */
    public static UuidArgument m_113850_() { return new UuidArgument(); }

    /** getUuid */
    public static UUID m_113853_(CommandContext<CommandSourceStack> ctx, String name) {
        return ctx.getArgument(name, UUID.class);
    }

    @Override public UUID parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && (Character.digit(reader.peek(), 16) >= 0 || reader.peek() == '-')) reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        try {
            UUID id = UUID.fromString(text);
            if (!text.isEmpty()) return id;
        } catch (IllegalArgumentException bad) {
            // falls through to the error below
        }
        reader.setCursor(start);
        throw new CommandSyntaxException("Invalid UUID at position " + start + ": " + reader.getString());
    }
}
