// Stand-in for Minecraft 1.20.1's net.minecraft.sounds.SoundSource: only what Polis calls (vanilla's order).
package net.minecraft.sounds;

public enum SoundSource { MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE }
