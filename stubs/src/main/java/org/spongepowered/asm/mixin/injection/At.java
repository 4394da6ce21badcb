// Stand-in for Mixin's org.spongepowered.asm.mixin.injection.At: where in the target method an injector acts.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({})
public @interface At {
    /** HEAD, RETURN, TAIL, INVOKE, FIELD, NEW... */
    String value();
}
