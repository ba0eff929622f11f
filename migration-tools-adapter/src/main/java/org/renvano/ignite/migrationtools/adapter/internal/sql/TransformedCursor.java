/*
 * Wraps a query cursor so callers receive converted rows, passing iteration, bulk fetch and
 * closing through to the wrapped cursor.
 */
package org.renvano.ignite.migrationtools.adapter.internal.sql;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.lang.IgniteClosure;

/**
 * Applies transformer to each element of base lazily while iterating. getAll maps the fully loaded
 * list instead.
 */
public class TransformedCursor<R, T> implements QueryCursor<T> {

    private final QueryCursor<R> base;
    private final IgniteClosure<R, T> transformer;

    public TransformedCursor(QueryCursor<R> base, IgniteClosure<R, T> transformer) {
        this.base = base;
        this.transformer = transformer;
    }

    @Override
    public List<T> getAll() {
        // Result order follows the wrapped list, and an empty base yields an empty list.
        return this.base.getAll().stream()
                .map(transformer::apply)
                .collect(Collectors.toList());
    }

    @Override
    public void close() {
        // Closing the wrapper closes the wrapped cursor, so both share one lifetime.
        this.base.close();
    }

    @Override
    public Iterator<T> iterator() {
        // The wrapped iterator is taken once per call, and rows never requested through next are
        // never converted.
        Iterator<R> it = base.iterator();
        return new Iterator<T>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public T next() {
                // Any exception from the transformer propagates out of next.
                return transformer.apply(it.next());
            }
        };
    }
}
