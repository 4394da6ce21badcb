// Stand-in for Forge's net.minecraftforge.eventbus.api.IEventBus: the calls Polis and a host make on a bus.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {

    /** Registers the @SubscribeEvent methods: the static ones of a Class, or the instance ones of an object. */
    void register(Object target);

    /** A listener whose event type is read off the consumer when events arrive. */
    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
            Consumer<T> consumer);

    /** Runs the listeners, highest priority first; true when the event ended cancelled. */
    boolean post(Event event);
}
