// Stand-in for Minecraft 1.20.1's net.minecraft.commands.CommandBuildContext: a type only (new CommandBuildContext() {}).
package net.minecraft.commands;

public interface CommandBuildContext {
}
