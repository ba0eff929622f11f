/*
 * Adapts an SQL result set into a query cursor of cache entries, decoding each row only as the
 * iterator reaches it. The row's binary tuple is read twice, once through the key columns and key
 * marshaller and once through the value columns and value marshaller, and the pair becomes a cache
 * entry. Removal through the iterator hands the last returned entry to a supplied handler.
 */
package org.renvano.ignite.migrationtools.adapter.internal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import javax.cache.Cache;
import javax.cache.CacheException;

import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.internal.processors.cache.CacheEntryImpl;
import org.apache.ignite3.internal.binarytuple.BinaryTupleContainer;
import org.apache.ignite3.internal.binarytuple.BinaryTupleReader;
import org.apache.ignite3.internal.client.proto.TuplePart;
import org.apache.ignite3.internal.client.table.ClientSchema;
import org.apache.ignite3.internal.marshaller.ClientMarshallerReader;
import org.apache.ignite3.internal.marshaller.Marshaller;
import org.apache.ignite3.internal.util.TransformingIterator;
import org.apache.ignite3.lang.MarshallerException;
import org.apache.ignite3.sql.ResultSet;
import org.apache.ignite3.sql.SqlRow;
import org.jetbrains.annotations.Nullable;

/**
 * Wrapper around the client result set cursor, transforms the rows into
 * {@link org.apache.ignite.internal.processors.cache.CacheEntryImpl}.
 */
class ScanQueryCursor<K, V> implements QueryCursor<Cache.Entry<K, V>> {

    private final ResultSet<SqlRow> rs;

    private final ClientSchema clientSchema;

    private final Marshaller keyMarshaller;
    private final Marshaller valMarshaller;

    /**
     * Receives the entry most recently returned by the iterator when remove is called.
     */
    private final Consumer<Cache.Entry<K, V>> removeHandler;

    ScanQueryCursor(ResultSet<SqlRow> rs, ClientSchema clientSchema, Marshaller keyMarshaller, Marshaller valMarshaller, Consumer<Cache.Entry<K, V>> removeHandler) {
        this.rs = rs;
        this.clientSchema = clientSchema;
        this.keyMarshaller = keyMarshaller;
        this.valMarshaller = valMarshaller;
        this.removeHandler = removeHandler;
    }

    @Override
    public List<Cache.Entry<K, V>> getAll() {
        List<Cache.Entry<K, V>> ret = new ArrayList<>();
        // Each iterator wraps the same result set, so rows already taken by an earlier iterator
        // are not returned here.
        var iter = iterator();
        while (iter.hasNext()) {
            ret.add(iter.next());
        }
        return ret;
    }

    @Override
    public void close() {
        rs.close();
    }

    @Override
    public Iterator<Cache.Entry<K, V>> iterator() {
        return new TransformingIterator<>(rs, this::rowToEntry) {
            // Remembers the last entry from next so remove can act on it.
            private @Nullable Cache.Entry<K, V> curr = null;

            @Override
            public Cache.Entry<K, V> next() {
                curr = super.next();
                return curr;
            }

            @Override
            public void remove() {
                if (curr == null) {
                    throw new IllegalStateException("No current value.");
                }

                removeHandler.accept(curr);

                // Cleared so a second remove without an intervening next throws.
                curr = null;
            }
        };
    }

    private Cache.Entry<K, V> rowToEntry(SqlRow row) {
        // Assumes each row from this result set exposes its underlying binary tuple.
        BinaryTupleReader binaryTupleReader = ((BinaryTupleContainer) row).binaryTuple();
        K k;
        {
            try {
                // Only key columns are read, but the reader is told the tuple holds key and value
                // columns so it can find the key fields within the full row.
                var reader = new ClientMarshallerReader(binaryTupleReader, clientSchema.columns(TuplePart.KEY), TuplePart.KEY_AND_VAL);
                k = (K) this.keyMarshaller.readObject(reader, null);
            } catch (MarshallerException e) {
                // Marshalling failures surface to cache callers as CacheException.
                throw new CacheException("Error unmarshalling key", e);
            }
        }
        V v;
        {
            try {
                // Rereads the same tuple, this time through the value columns.
                var reader = new ClientMarshallerReader(binaryTupleReader, clientSchema.columns(TuplePart.VAL), TuplePart.KEY_AND_VAL);
                v = (V) this.valMarshaller.readObject(reader, null);
            } catch (MarshallerException e) {
                throw new CacheException("Error unmarshalling value", e);
            }
        }

        return new CacheEntryImpl(k, v);
    }
}
