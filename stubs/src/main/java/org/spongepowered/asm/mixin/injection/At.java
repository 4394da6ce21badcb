// Stand-in for Mixin's org.spongepowered.asm.mixin.injection.At: where in the target method an injector acts.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({})
public @interface At {
    /** Where shift moves the point: before or after it, or by some instructions. */
    enum Shift { NONE, BEFORE, AFTER, BY }

    String id() default "";

    /** HEAD, RETURN, TAIL, INVOKE, FIELD, NEW... */
    String value();

    String target() default "";

    Shift shift() default Shift.NONE;

    int by() default 0;

    int ordinal() default -1;

    int opcode() default -1;

    boolean remap() default true;

    String[] args() default {};
}
