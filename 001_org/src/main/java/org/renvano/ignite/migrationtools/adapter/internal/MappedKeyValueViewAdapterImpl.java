package org.renvano.ignite.migrationtools.adapter.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.cache.Cache;
import javax.cache.CacheException;
import javax.cache.processor.EntryProcessor;

import org.apache.commons.collections4.IteratorUtils;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CachePeekMode;
import org.apache.ignite.cache.query.FieldsQueryCursor;
import org.apache.ignite.cache.query.Query;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.lang.IgniteFuture;
import org.apache.ignite.transactions.TransactionException;
import org.apache.ignite3.compute.IgniteCompute;
import org.apache.ignite3.compute.JobDescriptor;
import org.apache.ignite3.compute.JobTarget;
import org.apache.ignite3.table.Tuple;
import org.apache.ignite3.table.mapper.Mapper;
import org.apache.ignite3.table.mapper.OneColumnMapper;
import org.renvano.ignite.migrationtools.adapter.compute.MappedEntryProcessorComputeJob;
import org.renvano.ignite.migrationtools.adapter.converters.BinaryObjectTuple;
import org.renvano.ignite.migrationtools.adapter.converters.TypeConverter;
import org.renvano.ignite.migrationtools.adapter.internal.converters.NativeTypeTuple;
import org.renvano.ignite.migrationtools.adapter.internal.futures.IgniteFutureAdapter;

/**
 * Presents a CacheAdapter through the IgniteCache API. Each async method wraps the
 * CompletableFuture returned by base in an IgniteFuture, so callers wait and see failures through
 * that wrapper.
 */
public class MappedKeyValueViewAdapterImpl<K, V> extends AbstractCacheAdapter<K, V> {

    private final CacheAdapter<K, V> base;

    private final IgniteCompute compute;

    public MappedKeyValueViewAdapterImpl(CacheAdapter<K, V> base, IgniteCompute compute) {
        this.base = base;
        this.compute = compute;
    }

    /**
     * A single-column mapper gets a native converter on its mapped column, or on the default name
     * when mappedColumn() is null. Any other mapper gets the shared binary tuple converter.
     */
    private static <T> TypeConverter<?, ?> getTypeConverterFor(Mapper<T> mapper, String defaultColumnName) {
        if (mapper instanceof OneColumnMapper) {
            String colName = Optional.ofNullable(((OneColumnMapper<?>) mapper).mappedColumn()).orElse(defaultColumnName);
            return new NativeTypeTuple<>(colName);
        } else {
            return BinaryObjectTuple.INSTANCE;
        }
    }

    private static <T> IgniteFuture<T> wrapFuture(CompletableFuture<T> f) {
        return new IgniteFutureAdapter<>(f);
    }

    @Override
    public String getName() {
        return this.base.getName();
    }

    @Override
    public Iterator<Cache.Entry<K, V>> iterator() {
        // Each entry is copied into a MyCacheEntry lazily, as next() is called.
        return IteratorUtils.transformedIterator(base.iterator(), entry -> new MyCacheEntry<>(entry.getKey(), entry.getValue()));
    }

    @Override
    public <K1, V1> IgniteCache<K1, V1> withKeepBinary() {
        Mapper<K> keyMapper = this.base.getKeyMapper();
        Mapper<V> valMapper = this.base.getValueMapper();
        // The defaults "ID" and "VAL" apply only when a one-column mapper names no column.
        TypeConverter<Tuple, ?> keyTypeConverter = (TypeConverter<Tuple, ?>) getTypeConverterFor(keyMapper, "ID");
        TypeConverter<Tuple, ?> valTypeConverter = (TypeConverter<Tuple, ?>) getTypeConverterFor(valMapper, "VAL");

        // The unchecked casts mean K1 and V1 are never checked against the converters; a mismatch
        // fails only when entries are used. The new adapter reads the same table through its
        // keyValueView.
        return (IgniteCache<K1, V1>) new BinaryKeyValueViewAdapter<>(this.compute, base.getClientTable(), base.getClientTable().keyValueView(), keyTypeConverter, valTypeConverter);
    }

    @Override
    public IgniteFuture<V> getAsync(K key) {
        return wrapFuture(this.base.get(key));
    }

    @Override
    public IgniteFuture<Map<K, V>> getAllAsync(Set<? extends K> keys) throws TransactionException {
        return wrapFuture(this.base.getAll(keys));
    }

    @Override
    public IgniteFuture<Boolean> containsKeyAsync(K key) throws TransactionException {
        return wrapFuture(this.base.containsKey(key));
    }

    @Override
    public IgniteFuture<Void> putAsync(K key, V val) throws TransactionException {
        return wrapFuture(this.base.put(key, val));
    }

    @Override
    public IgniteFuture<V> getAndPutAsync(K key, V val) throws TransactionException {
        return wrapFuture(this.base.getAndPut(key, val));
    }

    @Override
    public IgniteFuture<V> getAndPutIfAbsentAsync(K key, V val) throws TransactionException {
        return wrapFuture(this.base.getAndPutIfAbsent(key, val));
    }

    @Override
    public IgniteFuture<Void> putAllAsync(Map<? extends K, ? extends V> map) throws TransactionException {
        return wrapFuture(this.base.putAll(map));
    }

    @Override
    public IgniteFuture<Boolean> putIfAbsentAsync(K key, V val) {
        return wrapFuture(this.base.putIfAbsent(key, val));
    }


    @Override
    public IgniteFuture<Boolean> removeAsync(K key) throws TransactionException {
        return wrapFuture(this.base.remove(key));
    }

    @Override
    public IgniteFuture<Boolean> removeAsync(K key, V oldVal) throws TransactionException {
        return wrapFuture(this.base.remove(key, oldVal));
    }

    @Override
    public IgniteFuture<V> getAndRemoveAsync(K key) throws TransactionException {
        return wrapFuture(this.base.getAndRemove(key));
    }

    @Override
    public IgniteFuture<Boolean> replaceAsync(K key, V oldVal, V newVal) throws TransactionException {
        return wrapFuture(this.base.replace(key, oldVal, newVal));
    }


    @Override
    public IgniteFuture<Boolean> replaceAsync(K key, V val) throws TransactionException {
        return wrapFuture(this.base.replace(key, val));
    }

    @Override
    public IgniteFuture<V> getAndReplaceAsync(K key, V val) {
        return wrapFuture(this.base.getAndReplace(key, val));
    }

    @Override
    public IgniteFuture<Void> removeAllAsync(Set<? extends K> keys) throws TransactionException {
        return wrapFuture(this.base.removeAll(keys));
    }

    @Override
    public IgniteFuture<Void> removeAllAsync() {
        return wrapFuture(this.base.removeAll());
    }

    @Override
    public IgniteFuture<Void> clearAsync() {
        return wrapFuture(this.base.clear());
    }

    @Override
    public IgniteFuture<Void> clearAsync(K key) {
        return wrapFuture(this.base.clear(key));
    }

    @Override
    public IgniteFuture<Void> clearAllAsync(Set<? extends K> keys) {
        return wrapFuture(this.base.clearAll(keys));
    }

    @Override
    public <T> IgniteFuture<T> invokeAsync(K key, EntryProcessor<K, V, T> entryProcessor, Object... arguments) throws TransactionException {
        // The processor runs as a separate compute job rather than on this thread, so calls made
        // while base is inside a transaction are refused before the key is serialized or the job
        // is sent.
        if (this.base.isInTransaction()) {
            throw new UnsupportedOperationException("Cannot run EntryProcessor inside a transaction.");
        }

        // The key travels to the job as Java-serialized bytes, so it must be Serializable.
        // Otherwise writeObject throws NotSerializableException, an IOException, which is rethrown
        // unchecked.
        byte[] keyPayload;
        try {
            var bos = new ByteArrayOutputStream();
            var oos = new ObjectOutputStream(bos);
            oos.writeObject(key);
            oos.flush();
            keyPayload = bos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        String tableName = this.base.getClientTable().name();
        Mapper<K> keyMapper = this.base.getKeyMapper();
        Mapper<V> valMapper = this.base.getValueMapper();
        // Job arguments: processor class, table, key and value types, serialized key, followed by the user arguments.
        List<Object> params = new ArrayList<>(List.of(entryProcessor.getClass().getName(), tableName, keyMapper.targetType().getName(), valMapper.targetType().getName(), keyPayload));

        // User arguments follow the five fixed entries, so the job finds them from index 5 on. Two
        // arguments give an array of seven. Reordering either part breaks the job's positional
        // reads.
        Collections.addAll(params, arguments);

        // The job is routed by the key and its mapper, so it runs where that key's row is
        // colocated.
        var target = JobTarget.colocated(tableName, key, keyMapper);

        var jobDescriptor = JobDescriptor.builder(MappedEntryProcessorComputeJob.class.getName()).build();
        CompletableFuture<T> fut = this.compute.executeAsync(target, jobDescriptor, params.toArray());

        return new IgniteFutureAdapter<>(fut);
    }

    @Override
    public void destroy() {
        // Blocks until base finishes, and any failure is rethrown from get().
        wrapFuture(this.base.destroy()).get();
    }

    @Override
    public IgniteFuture<Long> sizeLongAsync(CachePeekMode... peekModes) throws CacheException {
        return wrapFuture(this.base.size(peekModes));
    }

    @Override
    public <R> QueryCursor<R> query(Query<R> query) {
        return this.base.query(query);
    }

    @Override
    public FieldsQueryCursor<List<?>> query(SqlFieldsQuery qry) {
        return this.base.query(qry);
    }
}
