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

}
