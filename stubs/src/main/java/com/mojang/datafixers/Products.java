// Stand-in for DataFixerUpper's com.mojang.datafixers.Products: the fields of RecordCodecBuilder.Instance.group,
// for 1 to 8 fields, each applied to the record's constructor.
package com.mojang.datafixers;

import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function8;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

@SuppressWarnings("unchecked")
public final class Products {
    private Products() {}

    public static final class P1<F extends K1, T1> {
        private final App<F, ?>[] fields;

        public P1(App<F, T1> t1) {
            this.fields = new App[] {t1};
        }

        public <R> App<F, R> apply(Applicative<F> instance, Function<T1, R> function) {
            return instance.combine(List.of(fields), a -> function.apply((T1) a[0]));
        }
    }

    public static final class P2<F extends K1, T1, T2> {
        private final App<F, ?>[] fields;

        public P2(App<F, T1> t1, App<F, T2> t2) {
            this.fields = new App[] {t1, t2};
        }

        public <R> App<F, R> apply(Applicative<F> instance, BiFunction<T1, T2, R> function) {
            return instance.combine(List.of(fields), a -> function.apply((T1) a[0], (T2) a[1]));
        }
    }

    public static final class P5<F extends K1, T1, T2, T3, T4, T5> {
        private final App<F, ?>[] fields;

        public P5(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5) {
            this.fields = new App[] {t1, t2, t3, t4, t5};
        }

        public <R> App<F, R> apply(Applicative<F> instance, Function5<T1, T2, T3, T4, T5, R> function) {
            return instance.combine(List.of(fields), a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4]));
        }
    }

    public static final class P8<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8> {
        private final App<F, ?>[] fields;

        public P8(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5, App<F, T6> t6, App<F, T7> t7, App<F, T8> t8) {
            this.fields = new App[] {t1, t2, t3, t4, t5, t6, t7, t8};
        }

        public <R> App<F, R> apply(Applicative<F> instance, Function8<T1, T2, T3, T4, T5, T6, T7, T8, R> function) {
            return instance.combine(List.of(fields), a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7]));
        }
    }
}
