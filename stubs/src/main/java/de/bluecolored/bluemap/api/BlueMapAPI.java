// Stand-in for BlueMap's API (de.bluecolored.bluemap.api.BlueMapAPI): only what Polis calls.
// BlueMap is not served by any registry Polis builds against; this records what is published.
package de.bluecolored.bluemap.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

public abstract class BlueMapAPI {
    private static BlueMapAPI instance;
    private static final List<Consumer<BlueMapAPI>> onEnable = new ArrayList<>();
    /**
     * No method here adds to onDisable, so unregistering runs no listener; BlueMap's public
     * onDisable adds them.
     */
    private static final List<Consumer<BlueMapAPI>> onDisable = new ArrayList<>();

    /** The world as BlueMap knows it: a server level, its id, or anything naming it. */
    public abstract Optional<BlueMapWorld> getWorld(Object world);

    public abstract WebApp getWebApp();

    public static synchronized Optional<BlueMapAPI> getInstance() { return Optional.ofNullable(instance); }

    /** Runs now when the API is already enabled, and on every later enable. */
    public static synchronized void onEnable(Consumer<BlueMapAPI> listener) {
        onEnable.add(listener);
        if (instance != null) listener.accept(instance);
    }

    /** As BlueMap registers itself once loaded: the instance is set and every enable listener runs. */
    protected static synchronized boolean registerInstance(BlueMapAPI api) {
        if (instance != null) return false;
        instance = api;
        for (Consumer<BlueMapAPI> listener : onEnable) listener.accept(api);
        return true;
    }

    /** As BlueMap unregisters itself when stopping. */
    protected static synchronized boolean unregisterInstance(BlueMapAPI api) {
        if (instance != api) return false;
        for (Consumer<BlueMapAPI> listener : onDisable) listener.accept(api);
        instance = null;
        return true;
    }

}
