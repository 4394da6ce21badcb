// Stand-in for brigadier's com.mojang.brigadier.arguments.StringArgumentType: only what Polis calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    /**
     * Brigadier also has QUOTABLE_PHRASE, made by string() and read by readString; this stub lacks
     * both.
     */
    public enum StringType { SINGLE_WORD, GREEDY_PHRASE }

    private final StringType type;

    private StringArgumentType(StringType type) {
        this.type = type;
    }

    public static StringArgumentType word() { return new StringArgumentType(StringType.SINGLE_WORD); }

    public static StringArgumentType greedyString() { return new StringArgumentType(StringType.GREEDY_PHRASE); }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        switch (type) {
            case GREEDY_PHRASE -> {
                String rest = reader.getRemaining();
                reader.setCursor(reader.getString().length());
                return rest;
            }
            case SINGLE_WORD -> {
                return reader.readUnquotedString();
            }
            default -> {
                return reader.readString();
            }
        }
    }
}
