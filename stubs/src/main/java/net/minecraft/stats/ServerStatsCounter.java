// Stand-in for Minecraft 1.20.1's net.minecraft.stats.ServerStatsCounter: a type only.
package net.minecraft.stats;

public class ServerStatsCounter extends StatsCounter {
}
