// Stand-in for Mixin's org.spongepowered.asm.mixin.Overwrite: a method that replaces the target's own.
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ ElementType.METHOD })
public @interface Overwrite {
    boolean remap() default true;
}
