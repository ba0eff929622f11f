/*
 * Exposes a CacheAdapter with typed keys and values as an Ignite 2 IgniteCache. Nearly every async
 * operation passes straight to the base adapter and wraps the returned CompletableFuture in an
 * IgniteFutureAdapter, while iterator, destroy and query(Query) block on that wrapper with get.
 * withKeepBinary builds a BinaryKeyValueViewAdapter over the same client table, picking key and
 * value converters from the base's mappers. invokeAsync runs the entry processor as a compute job
 * colocated with the key, sending the processor class name, table, mapped type names and the
 * Java-serialized key ahead of the caller's arguments.
 */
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
import java.util.function.Function;

import javax.cache.Cache;
import javax.cache.CacheException;
import javax.cache.processor.EntryProcessor;

import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CachePeekMode;
import org.apache.ignite.cache.query.FieldsQueryCursor;
import org.apache.ignite.cache.query.Query;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.ScanQuery;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.lang.IgniteFuture;
import org.apache.ignite.transactions.TransactionException;
import org.apache.ignite3.compute.IgniteCompute;
import org.apache.ignite3.compute.JobDescriptor;
import org.apache.ignite3.compute.JobTarget;
import org.apache.ignite3.deployment.DeploymentUnit;
import org.apache.ignite3.table.Tuple;
import org.apache.ignite3.table.mapper.Mapper;
import org.apache.ignite3.table.mapper.OneColumnMapper;
import org.renvano.ignite.migrationtools.adapter.internal.compute.ComputeJobNames;
import org.renvano.ignite.migrationtools.adapter.internal.compute.JdkMarshallerImpl;
import org.renvano.ignite.migrationtools.adapter.converters.BinaryObjectTuple;
import org.renvano.ignite.migrationtools.adapter.converters.TypeConverter;
import org.renvano.ignite.migrationtools.adapter.internal.converters.NativeTypeTuple;
import org.renvano.ignite.migrationtools.adapter.internal.futures.IgniteFutureAdapter;

/**
 * Adapter for transforming a KV View {@code KeyValueView<K, V>} into a {@code IgniteCache<K, V>}.
 *
 */
public class MappedKeyValueViewAdapterImpl<K, V> extends AbstractCacheAdapter<K, V> {

    /**
     * Target of every cache call; also supplies the client table, the key and value mappers, and
     * the transaction state checked by invokeAsync.
     */
    private final CacheAdapter<K, V> base;

    /**
     * Runs entry processor jobs in invokeAsync and is handed on unchanged to the adapter built by
     * withKeepBinary.
     */
    private final IgniteCompute compute;

    /** The deployment units of the job that runs an entry processor of the given class. */
    private final Function<Class<?>, List<DeploymentUnit>> deploymentUnits;

    /**
     * Stores the three collaborators as given; nothing is checked or copied here.
     */
    public MappedKeyValueViewAdapterImpl(CacheAdapter<K, V> base, IgniteCompute compute,
            Function<Class<?>, List<DeploymentUnit>> deploymentUnits) {
        this.base = base;
        this.compute = compute;
        this.deploymentUnits = deploymentUnits;
    }

    /**
     * A OneColumnMapper maps the whole object to a single column, so it gets a NativeTypeTuple on
     * that column, falling back to the default name when mappedColumn() is null. For example a key
     * OneColumnMapper with no column and default "ID" yields NativeTypeTuple("ID"). Any other
     * mapper gets the shared BinaryObjectTuple.INSTANCE.
     */
    private static <T> TypeConverter<?, ?> getTypeConverterFor(Mapper<T> mapper, String defaultColumnName) {
        if (mapper instanceof OneColumnMapper) {
            String colName = Optional
                    .ofNullable(((OneColumnMapper<T>) mapper).mappedColumn())
                    .orElse(defaultColumnName);
            return new NativeTypeTuple<>(colName);

        } else {
            return BinaryObjectTuple.INSTANCE;
        }
    }

    /**
     * Adapts the base's CompletableFuture to the Ignite 2 future type without waiting on it.
     */
    private static <T>  IgniteFuture<T> wrapFuture(CompletableFuture<T> f) {
        return new IgniteFutureAdapter<>(f);
    }

    @Override
    public String getName() {
        return this.base.getName();
    }

    @Override
    public Iterator<Cache.Entry<K, V>> iterator() {
        // Runs an unfiltered scan query, blocks until the cursor is available, and iterates that
        // cursor.
        return wrapFuture(this.base.query(new ScanQuery<K, V>())).get().iterator();
    }

    @Override
    public <K1, V1> IgniteCache<K1, V1> withKeepBinary() {
        Mapper<K> keyMapper = this.base.getKeyMapper();
        Mapper<V> valMapper = this.base.getValueMapper();

        // Unchecked casts: K1 and V1 are whatever the caller asks for. "ID" and "VAL" only matter
        // when a single-column mapper names no column.
        TypeConverter<Tuple, K1> keyTypeConverter = (TypeConverter<Tuple, K1>) getTypeConverterFor(keyMapper, "ID");
        TypeConverter<Tuple, V1> valTypeConverter = (TypeConverter<Tuple, V1>) getTypeConverterFor(valMapper, "VAL");
        // The table and its keyValueView come from the same client table, and the compute handle
        // and deployment-unit lookup are shared with the new adapter.
        return new BinaryKeyValueViewAdapter<>(this.compute, this.base.getClientTable(),
                this.base.getClientTable().keyValueView(), keyTypeConverter, valTypeConverter, this.deploymentUnits);
    }

    @Override
    public IgniteFuture<V> getAsync(K key) {
        return wrapFuture(base.get(key));
    }

    @Override
    public IgniteFuture<Map<K, V>> getAllAsync(Set<? extends K> keys) throws TransactionException {
        return wrapFuture(base.getAll(keys));
    }

    @Override
    public IgniteFuture<Boolean> containsKeyAsync(K key) throws TransactionException {
        return wrapFuture(base.containsKey(key));
    }

    @Override
    public IgniteFuture<Void> putAsync(K key, V val) throws TransactionException {
        return wrapFuture(base.put(key, val));
    }

    @Override
    public IgniteFuture<V> getAndPutAsync(K key, V val) throws TransactionException {
        return wrapFuture(base.getAndPut(key, val));
    }

    @Override
    public IgniteFuture<V> getAndPutIfAbsentAsync(K key, V val) throws TransactionException {
        return wrapFuture(base.getAndPutIfAbsent(key, val));
    }

    @Override
    public IgniteFuture<Void> putAllAsync(Map<? extends K, ? extends V> map) throws TransactionException {
        return wrapFuture(base.putAll(map));
    }

    @Override
    public IgniteFuture<Boolean> putIfAbsentAsync(K key, V val) {
        return wrapFuture(base.putIfAbsent(key, val));
    }

    @Override
    public IgniteFuture<Boolean> removeAsync(K key) throws TransactionException {
        return wrapFuture(base.remove(key));
    }

    @Override
    public IgniteFuture<Boolean> removeAsync(K key, V oldVal) throws TransactionException {
        return wrapFuture(base.remove(key, oldVal));
    }

    @Override
    public IgniteFuture<V> getAndRemoveAsync(K key) throws TransactionException {
        return wrapFuture(base.getAndRemove(key));
    }

    @Override
    public IgniteFuture<Boolean> replaceAsync(K key, V oldVal, V newVal) throws TransactionException {
        return wrapFuture(base.replace(key, oldVal, newVal));
    }

    @Override
    public IgniteFuture<Boolean> replaceAsync(K key, V val) throws TransactionException {
        return wrapFuture(base.replace(key, val));
    }

    @Override
    public IgniteFuture<V> getAndReplaceAsync(K key, V val) {
        return wrapFuture(base.getAndReplace(key, val));
    }

    @Override
    public IgniteFuture<Void> removeAllAsync(Set<? extends K> keys) throws TransactionException {
        return wrapFuture(base.removeAll(keys));
    }

    @Override
    public IgniteFuture<Void> removeAllAsync() {
        return wrapFuture(base.removeAll());
    }

    @Override
    public IgniteFuture<Void> clearAsync() {
        return wrapFuture(base.clear());
    }

    @Override
    public IgniteFuture<Void> clearAsync(K key) {
        return wrapFuture(base.clear(key));
    }

    @Override
    public IgniteFuture<Void> clearAllAsync(Set<? extends K> keys) {
        return wrapFuture(base.clearAll(keys));
    }

    @Override
    public <T> IgniteFuture<T> invokeAsync(K key, EntryProcessor<K, V, T> entryProcessor, Object... arguments)
            throws TransactionException {
        // Checked before serializing the key or submitting anything, so inside a transaction the
        // call throws directly instead of returning a failed future.
        if (this.base.isInTransaction()) {
            throw new UnsupportedOperationException("Cannot run EntryProcessor inside a transaction.");
        }

        byte[] keyPayload;

        // The key travels to the job as Java-serialized bytes; a key that is not Serializable
        // fails here with an IOException rewrapped as RuntimeException.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(key);
            // Flushing pushes the stream's buffered bytes into bos before toByteArray reads them.
            oos.flush();
            keyPayload = bos.toByteArray();
        } catch (IOException e) {
            // TODO - Throw proper exception if needed for production.
            throw new RuntimeException(e);
        }

        String tableName = this.base.getClientTable().name();
        Mapper<K> keyMapper = this.base.getKeyMapper();
        Mapper<V> valMapper = this.base.getValueMapper();
        // The first five positions are fixed: processor class, table, key type, value type, key
        // bytes. List.of rejects nulls, so a null table name or mapper type here throws
        // NullPointerException.
        List<Object> params = new ArrayList<>(List.of(
                entryProcessor.getClass().getName(),
                tableName,
                keyMapper.targetType().getName(),
                valMapper.targetType().getName(),
                keyPayload
        ));

        // Append the original arguments
        Collections.addAll(params, arguments);

        // Colocation uses the key and keyMapper, so the job is routed by the same key it will
        // process.
        JobTarget target = JobTarget.colocated(tableName, key, keyMapper);
        // Deployment units are looked up per processor class, and the same JdkMarshallerImpl type
        // encodes both the argument array and the result.
        JobDescriptor<Object, T> jobDescriptor = JobDescriptor.<Object, T>builder(ComputeJobNames.MAPPED_ENTRY_PROCESSOR_JOB)
                .units(this.deploymentUnits.apply(entryProcessor.getClass()))
                .argumentMarshaller(new JdkMarshallerImpl<>())
                .resultMarshaller(new JdkMarshallerImpl<>())
                .build();

        // The whole parameter array goes as the job's single argument.
        return new IgniteFutureAdapter<>(this.compute.executeAsync(target, jobDescriptor, params.toArray()));
    }

    @Override
    public void destroy() {
        // Blocks until the base has finished destroying.
        wrapFuture(this.base.destroy()).get();
    }

    @Override
    public IgniteFuture<Long> sizeLongAsync(CachePeekMode... peekModes) throws CacheException {
        return wrapFuture(this.base.size(peekModes));
    }

    @Override
    public <R> QueryCursor<R> query(Query<R> query) {
        // Blocks only until the cursor exists, not until results are read.
        return wrapFuture(this.base.query(query)).get();
    }

    @Override
    public FieldsQueryCursor<List<?>> query(SqlFieldsQuery qry) {
        // The base returns a fields cursor directly, so there is no future to wrap.
        return this.base.query(qry);
    }
}
