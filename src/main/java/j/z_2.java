/*
 * Head stage of a double stream built straight from a spliterator. It has no upstream, so R and Q
 * always throw. Sequential forEach and forEachOrdered skip the stage machinery and drain the
 * spliterator from T() directly. unordered appends a y_2 stage only when L() holds.
 */
package j$.util.stream;

import j$.util.Spliterator;

import java.util.function.DoubleConsumer;

final class z_2 extends B_2 {
    public z_2(Spliterator spliterator, int i, boolean z) {
        super(spliterator, i, z);
    }

    @Override
    public final h_2 unordered() {
        // The added y_2 uses selector 0, so its R passes sinks through untouched; only the c3.r
        // flag changes.
        return !L() ? this : new y_2(this, c3.r, 0);
    }

    @Override
    public final E_2 parallel_3() {
        parallel_2();
        return (E_2) this;
    }

    @Override
    public final E_2 sequential_3() {
        sequential_2();
        return (E_2) this;
    }

    @Override
    public final Spliterator spliterator() {
        return spliterator_2();
    }

    /**
     * Always throws, since no sink wrapping exists for this stage.
     */
    @Override
    final o2 R(int i, o2 o2Var) {
        throw new UnsupportedOperationException();
    }

    @Override
    final boolean Q() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void forEach(DoubleConsumer doubleConsumer) {
        if (isParallel()) {
            super.forEach(doubleConsumer);
        } else {
            // A sequential run pushes every remaining element from B_2.Y(T()) to the consumer in
            // order, without building a sink chain.
            B_2.Y(T()).forEachRemaining(doubleConsumer);
        }
    }

    @Override
    public final void forEachOrdered(DoubleConsumer doubleConsumer) {
        if (isParallel()) {
            super.forEachOrdered(doubleConsumer);
        } else {
            B_2.Y(T()).forEachRemaining(doubleConsumer);
        }
    }
}
