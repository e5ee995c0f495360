/*
 * Int-valued spliterator on top of B3 that also serves as its own IntConsumer: accept parks each
 * element in f, and e later hands f to the caller's IntConsumer. c wraps a split-off spliterator
 * with this as the shared E3, h supplies a g3 of the requested size, and the boxed Consumer calls
 * are routed through j$.util.b_2.
 */
package j$.util.stream;

import j$.util.Spliterator;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

final class z3 extends B3 implements j$.util.X_2, IntConsumer {
    /**
     * Holds the element most recently passed to accept, until e forwards it.
     */
    int f;

    public z3(Spliterator spliterator, long j, long j2) {
        super(spliterator, j, j2);
    }

    public z3(Spliterator spliterator, E3 e3) {
        super(spliterator, e3);
    }

    @Override
    protected final Spliterator c(Spliterator spliterator) {
        return new z3((j$.util.X_2) spliterator, this);
    }

    @Override
    protected final void e(Object obj) {
        ((IntConsumer) obj).accept(this.f);
    }

    @Override
    public final void accept(int i) {
        this.f = i;
    }

    @Override
    protected final i3 h(int i) {
        return new g3(i);
    }

    public final IntConsumer andThen(IntConsumer intConsumer) {
        return j$.com.android.tools.r8.a_2.f(this, intConsumer);
    }

    @Override
    public final void forEachRemaining(Consumer consumer) {
        j$.util.b_2.b(this, consumer);
    }

    @Override
    public final boolean tryAdvance(Consumer consumer) {
        return j$.util.b_2.g(this, consumer);
    }
}
