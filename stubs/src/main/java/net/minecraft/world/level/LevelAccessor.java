// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LevelAccessor: only what Polis calls (a type only).
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader, LevelWriter {
}
