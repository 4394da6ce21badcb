// Stand-in for DataFixerUpper's com.mojang.datafixers.kinds.Applicative, cut to the one thing the record
// builder needs: combining grouped fields into one value.
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

public interface Applicative<F extends K1> {
    /** The fields read together, then handed to maker in order. */
    <R> App<F, R> combine(List<App<F, ?>> fields, Function<Object[], R> maker);
}
