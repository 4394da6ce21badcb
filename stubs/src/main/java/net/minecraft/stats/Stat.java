// Stand-in for Minecraft 1.20.1's net.minecraft.stats.Stat: one counted thing of one stat type.
package net.minecraft.stats;

public record Stat<T>(StatType<T> type, T value) {
}
