// Stand-in for Minecraft 1.20.1's net.minecraft.commands.Commands: only what Polis calls, plus the dispatcher a host
// registers into (vanilla's getDispatcher) and runs typed lines through (performPrefixedCommand).
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** literal */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** argument */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** getDispatcher */
    public CommandDispatcher<CommandSourceStack> m_82094_() { return dispatcher; }

    /** performPrefixedCommand: runs a typed line (a leading / is dropped); what goes wrong is told to the source. */
    public int m_230957_(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            // Only the message is shown, without the quoted command text Minecraft adds.
            source.m_81352_(Component.m_237113_(String.valueOf(e.getMessage())));
        } catch (RuntimeException e) {
            source.m_81352_(Component.m_237110_("command.failed"));
        }
        return 0;
    }
}
