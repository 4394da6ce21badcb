// Stand-in for Minecraft 1.20.1's net.minecraft.sounds.SoundSource: only what Polis calls.
package net.minecraft.sounds;

/**
 * Only MASTER; Minecraft's enum also has MUSIC, RECORDS, WEATHER and more.
 */
public enum SoundSource { MASTER }
