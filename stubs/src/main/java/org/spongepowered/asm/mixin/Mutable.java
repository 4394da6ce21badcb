// Stand-in for Mixin's org.spongepowered.asm.mixin.Mutable: lets a mixin assign a final shadowed field.
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ ElementType.FIELD })
public @interface Mutable {}
