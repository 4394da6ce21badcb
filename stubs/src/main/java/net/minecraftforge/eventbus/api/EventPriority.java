// Stand-in for Forge's net.minecraftforge.eventbus.api.EventPriority: listeners run in declaration order of these.
package net.minecraftforge.eventbus.api;

/**
 * Forge also has HIGHEST, HIGH and LOW.
 */
public enum EventPriority { NORMAL, LOWEST }
