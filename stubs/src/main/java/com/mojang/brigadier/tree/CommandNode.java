// Stand-in for brigadier's com.mojang.brigadier.tree.CommandNode: a word or argument in the command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Predicate<S> requirement;
    private Command<S> command;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    public abstract String getName();

    /** Reads this node's part of the line at the reader's cursor; the value an argument stands for. */
    public abstract Object parse(StringReader reader) throws CommandSyntaxException;

    public Command<S> getCommand() { return command; }

    public Collection<CommandNode<S>> getChildren() { return children.values(); }

    public CommandNode<S> getChild(String name) { return children.get(name); }

    public boolean canUse(S source) { return requirement.test(source); }

    /** A second node of the same name is merged in, as when two registrations share a root word. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> same = children.get(node.getName());
        if (same == null) {
            children.put(node.getName(), node);
            return;
        }
        if (node.command != null) same.command = node.command;
        for (CommandNode<S> grandchild : node.getChildren()) same.addChild(grandchild);
    }
}
