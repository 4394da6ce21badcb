// Stand-in for Minecraft 1.20.1's net.minecraft.world.InteractionResult: what using a block answers.
package net.minecraft.world;

/**
 * Only PASS and CONSUME; Minecraft also has SUCCESS, CONSUME_PARTIAL and FAIL.
 */
public enum InteractionResult { PASS, CONSUME }
