/*
 * Adapts an IgniteClosure to java.util.function.Function by passing each apply call straight to
 * the wrapped closure, and marks the wrapper Serializable.
 */
package org.renvano.ignite.migrationtools.adapter.internal.compute;

import java.io.Serializable;
import java.util.function.Function;

import org.apache.ignite.lang.IgniteClosure;

public class SerializableFunction<I, O> implements Function<I, O>, Serializable {
    private final IgniteClosure<I, O> closure;

    public SerializableFunction(IgniteClosure<I, O> closure) {
        this.closure = closure;
    }

    @Override
    public O apply(I i) {
        return this.closure.apply(i);
    }
}
