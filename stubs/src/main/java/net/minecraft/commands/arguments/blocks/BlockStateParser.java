// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.blocks.BlockStateParser: only what Polis calls.
// Writes and reads "namespace:path[key=value,...]" (then "{tag}" where allowed).
package net.minecraft.commands.arguments.blocks;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStateParser {
    private BlockStateParser() {}

    /** serialize */
    public static String m_116769_(BlockState state) {
        StringBuilder sb = new StringBuilder(String.valueOf(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_())));
        if (!state.values().isEmpty()) {
            sb.append('[');
            state.values().forEach((k, v) -> sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append(k).append('=').append(v));
            sb.append(']');
        }
        return sb.toString();
    }

    /** parseForBlock */
    public static BlockResult m_245437_(HolderLookup<Block> blocks, String text, boolean allowNbt) throws CommandSyntaxException {
        StringReader reader = new StringReader(text);
        String idText = readId(reader);
        ResourceLocation id = ResourceLocation.m_135820_(idText);
        Block block = id == null ? null
                : blocks.m_254902_(ResourceKey.m_135785_(Registries.f_256747_, id)).map(h -> h.m_203334_()).orElse(null);
        if (block == null) throw new CommandSyntaxException("Unknown block type '" + idText + "'");
        Map<String, String> values = new HashMap<>();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            // After a value only a comma is skipped, and any other character starts the next key,
            // so "[a=b c=d]" parses in this stub; vanilla requires a comma or ] there and throws
            // otherwise.
            while (reader.canRead() && reader.peek() != ']') {
                reader.skipWhitespace();
                String key = reader.readString();
                reader.skipWhitespace();
                if (!reader.canRead() || reader.read() != '=') throw new CommandSyntaxException("Expected value for property '" + key + "' on block " + idText);
                reader.skipWhitespace();
                // A repeated key overwrites the earlier value, and neither key nor value is
                // checked against the block's properties here; vanilla rejects duplicate, unknown
                // and invalid properties with a syntax error.
                values.put(key, reader.readString());
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') reader.skip();
            }
            if (!reader.canRead()) throw new CommandSyntaxException("Expected closing ] for block state properties");
            reader.skip();
        }
        CompoundTag nbt = null;
        if (reader.canRead() && reader.peek() == '{') {
            if (!allowNbt) throw new CommandSyntaxException("Tags aren't allowed here, only blocks");
            nbt = readTag(reader);
        }
        if (reader.canRead()) throw new CommandSyntaxException("Unexpected trailing data: " + reader.getRemaining());
        return new BlockResult(block.state(values), values, nbt);
    }

    /** A resource location as typed: its characters only. */
    public static String readId(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && ResourceLocation.m_135820_("a:" + reader.peek()) != null || reader.canRead() && reader.peek() == ':') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }

    /** The SNBT compound starting at the cursor, up to its matching brace. */
    public static CompoundTag readTag(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor(), depth = 0;
        char quote = 0;
        while (reader.canRead()) {
            char c = reader.read();
            if (quote != 0) {
                if (c == '\\' && reader.canRead()) reader.skip();
                else if (c == quote) quote = 0;
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if ((c == '}' || c == ']') && --depth == 0) {
                return TagParser.m_129359_(reader.getString().substring(start, reader.getCursor()));
            }
        }
        throw new CommandSyntaxException("Unclosed tag at position " + start);
    }

    /** BlockResult; f_234748_ is blockState, called by its field name as vanilla's record accessor is. */
    public record BlockResult(BlockState f_234748_, Map<String, String> properties, CompoundTag nbt) {
    }
}
