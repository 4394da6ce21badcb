// Stand-in for Mixin's org.spongepowered.asm.mixin.injection.callback.CallbackInfo: handed to an @Inject handler.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {

    private final String name;
    private final boolean cancellable;
    private boolean cancelled;

    /** name is the target method's; cancellable follows the @Inject's cancellable. */
    public CallbackInfo(String name, boolean cancellable) {
        this.name = name;
        this.cancellable = cancellable;
    }

    public String getId() {
        return name;
    }

    public boolean isCancellable() {
        return cancellable;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Makes the target method return at once; only for a cancellable injection. */
    public void cancel() {
        if (!cancellable) {
            throw new IllegalStateException("The injection into " + name + " is not cancellable");
        }
        cancelled = true;
    }
}
