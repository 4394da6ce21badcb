// Stand-in for Mixin's org.spongepowered.asm.mixin.injection.callback.CallbackInfo: handed to an @Inject handler.
package org.spongepowered.asm.mixin.injection.callback;

/**
 * Stores nothing and has no cancel(), unlike Mixin's CallbackInfo.
 */
public class CallbackInfo {

    /** name is the target method's; cancellable follows the @Inject's cancellable. */
    public CallbackInfo(String name, boolean cancellable) {
    }
}
