// Stand-in for Forge's net.minecraftforge.eventbus.EventBus: a plain in-process bus behind IEventBus.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {

    /** refused is null for a typed listener; an untyped one learns there which event classes it cannot take. */
    private record Listener(EventPriority priority, boolean receiveCanceled, Class<?> type,
            Consumer<Event> call, Set<Class<?>> refused) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object target) {
        // Registering the same target twice adds its listeners twice here, whereas Forge's bus
        // ignores a target it already holds.
        boolean statics = target instanceof Class<?>;
        Class<?> owner = statics ? (Class<?>) target : target.getClass();
        for (Method method : owner.getDeclaredMethods()) {
            SubscribeEvent mark = method.getAnnotation(SubscribeEvent.class);
            if (mark == null || Modifier.isStatic(method.getModifiers()) != statics) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + method + " must take one Event");
            }
            method.setAccessible(true);
            Object receiver = statics ? null : target;
            listeners.add(new Listener(mark.priority(), mark.receiveCanceled(), params[0],
                    event -> invoke(method, receiver, event), null));
        }
    }

    /**
     * A listener's unchecked throw reaches post's caller as itself, while a checked one arrives
     * wrapped in IllegalStateException.
     */
    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error r) throw r;
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        // A lambda's event type is erased, so it is offered every event and learns from the cast that fails.
        listeners.add(new Listener(priority, false, Event.class, (Consumer<Event>) consumer,
                ConcurrentHashMap.newKeySet()));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
            Consumer<T> consumer) {
        listeners.add(new Listener(priority, receiveCanceled, eventType, (Consumer<Event>) consumer, null));
    }

    @Override
    public boolean post(Event event) {
        List<Listener> order = new ArrayList<>();
        for (Listener listener : listeners) {
            if (listener.type().isInstance(event)
                    && (listener.refused() == null || !listener.refused().contains(event.getClass()))) {
                order.add(listener);
            }
        }
        order.sort(Comparator.comparing(Listener::priority)); // stable: registration order within a priority
        for (Listener listener : order) {
            if (event.isCanceled() && !listener.receiveCanceled()) {
                continue;
            }
            if (listener.refused() == null) {
                listener.call().accept(event);
                continue;
            }
            try {
                listener.call().accept(event);
            } catch (ClassCastException e) {
                // Only the cast of the event itself means "not this listener's type"; any other is the listener's own.
                String message = e.getMessage();
                // The test matches the JDK's wording for a failed cast of the event's own class.
                // Any other wording is rethrown, and once an event class is recorded, this
                // listener is never offered it again.
                if (message == null || !message.startsWith("class " + event.getClass().getName() + " cannot be cast")) {
                    throw e;
                }
                listener.refused().add(event.getClass());
            }
        }
        return event.isCanceled();
    }
}
