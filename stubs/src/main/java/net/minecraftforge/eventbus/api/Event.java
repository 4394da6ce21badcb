// Stand-in for Forge's net.minecraftforge.eventbus.api.Event: cancellation, read off the class's @Cancelable.
package net.minecraftforge.eventbus.api;

/**
 * Forge's Event also carries a result and a phase, and this one has neither.
 */
public class Event {

    private boolean canceled;

    public boolean isCancelable() {
        return getClass().isAnnotationPresent(Cancelable.class);
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        if (!isCancelable()) {
            throw new UnsupportedOperationException("Cannot cancel a non-cancelable event: " + getClass().getName());
        }
        canceled = cancel;
    }
}
