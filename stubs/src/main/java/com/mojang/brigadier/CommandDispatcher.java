// Stand-in for brigadier's com.mojang.brigadier.CommandDispatcher: registers command trees and runs a line
// against them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() { return root; }

    /**
     * Walks the tree word by word: a literal that matches the next word wins, else the first argument
     * child whose type reads it. Nodes the source may not use count as absent. The command of the node
     * the line ends on runs.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ')
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data at position "
                            + reader.getCursor() + ": " + input);
                reader.skip();
            }
            int start = reader.getCursor();
            CommandNode<S> next = null;
            CommandSyntaxException failure = null;
            for (CommandNode<S> child : ordered(node, reader)) {
                if (!child.canUse(source)) continue;
                reader.setCursor(start);
                try {
                    Object value = child.parse(reader);
                    if (reader.canRead() && reader.peek() != ' ')
                        throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data at position "
                                + reader.getCursor() + ": " + input);
                    if (child instanceof ArgumentCommandNode) arguments.put(child.getName(), value);
                    next = child;
                    break;
                } catch (CommandSyntaxException e) {
                    failure = e;
                }
            }
            if (next == null) {
                if (failure != null) throw failure;
                throw new CommandSyntaxException((node == root ? "Unknown command" : "Incorrect argument for command")
                        + " at position " + start + ": " + input);
            }
            // Redirects are never followed here, unlike brigadier, which goes on parsing at a
            // node's redirect target.
            node = next;
        }
        if (node == root || node.getCommand() == null)
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    /** The literal named by the next word alone, if there is one; else every argument child. */
    private Iterable<CommandNode<S>> ordered(CommandNode<S> node, StringReader reader) {
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        CommandNode<S> literal = node.getChild(space < 0 ? rest : rest.substring(0, space));
        if (literal instanceof LiteralCommandNode) return List.of(literal);
        return node.getChildren().stream().filter(c -> c instanceof ArgumentCommandNode).toList();
    }
}
