// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.item.ItemArgument: only what Polis calls.
// Reads an item id, optionally followed by its tag in SNBT.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemArgument implements ArgumentType<ItemInput> {
    private ItemArgument() {}

    /** item */
    public static ItemArgument m_235279_(CommandBuildContext context) { return new ItemArgument(); }

    /** getItem */
    public static ItemInput m_120963_(CommandContext<CommandSourceStack> ctx, String name) {
        return ctx.getArgument(name, ItemInput.class);
    }

    @Override public ItemInput parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String idText = BlockStateParser.readId(reader);
        ResourceLocation id = ResourceLocation.m_135820_(idText);
        // The stub looks the id up in the global item registry; vanilla resolves it through the
        // CommandBuildContext given to item, which this stub ignores.
        Item item = id == null ? null : BuiltInRegistries.f_257033_.m_6612_(id).orElse(null);
        if (item == null) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Unknown item '" + idText + "'");
        }
        CompoundTag tag = reader.canRead() && reader.peek() == '{' ? BlockStateParser.readTag(reader) : null;
        return new ItemInput(item, tag);
    }
}
