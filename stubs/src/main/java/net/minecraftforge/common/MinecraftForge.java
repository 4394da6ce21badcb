// Stand-in for Forge's net.minecraftforge.common.MinecraftForge: the game event bus.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {

    /** Where game events (ticks, players, blocks...) are posted; @Mod.EventBusSubscriber(bus = FORGE) classes go here. */
    public static final IEventBus EVENT_BUS = new EventBus();
}
