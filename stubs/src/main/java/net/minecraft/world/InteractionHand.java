// Stand-in for Minecraft 1.20.1's net.minecraft.world.InteractionHand: only what Polis calls.
package net.minecraft.world;

/**
 * Lacks Minecraft's OFF_HAND.
 */
public enum InteractionHand { MAIN_HAND }
