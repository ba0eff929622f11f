/*
 * Serves the cache interface from a table's tuple KeyValueView. Keys and values are converted
 * between their Java types and tuples by the two TypeConverters. Reads use the view directly.
 * Entry processors run as compute jobs sent to the node holding the key, with deployment units
 * chosen by the processor's class. Apart from getName, get and the entry-processor path through
 * invokeAsync, the operations defined here throw UnsupportedOperationException, and so do the
 * inherited blocking calls built on them.
 */
package org.renvano.ignite.migrationtools.adapter.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.lang.IgniteFuture;
import org.apache.ignite.transactions.TransactionException;
import org.apache.ignite3.compute.IgniteCompute;
import org.apache.ignite3.compute.JobDescriptor;
import org.apache.ignite3.compute.JobTarget;
import org.apache.ignite3.deployment.DeploymentUnit;
import org.apache.ignite3.internal.client.table.ClientTable;
import org.apache.ignite3.table.KeyValueView;
import org.apache.ignite3.table.Tuple;
import org.renvano.ignite.migrationtools.adapter.internal.compute.ComputeJobNames;
import org.renvano.ignite.migrationtools.adapter.internal.compute.JdkMarshallerImpl;
import org.renvano.ignite.migrationtools.adapter.converters.TypeConverter;
import org.renvano.ignite.migrationtools.adapter.internal.futures.IgniteFutureAdapter;

public class BinaryKeyValueViewAdapter<K, V> extends AbstractCacheAdapter<K, V> {

    /**
     * Used only by invokeAsync to run entry processors as compute jobs.
     */
    private final IgniteCompute compute;

    /**
     * Supplies the table name for getName, the colocated job target and the job's arguments.
     */
    private final ClientTable clientTable;

    /**
     * Tuple-to-tuple view; get reads through it, and keys and values are converted at its edges.
     */
    private final KeyValueView<Tuple, Tuple> kvView;

    /**
     * revert turns a K into its key tuple, as used by get and invokeAsync.
     */
    private final TypeConverter<Tuple, K> keyConverter;

    /**
     * apply turns a value tuple into a V; only get uses it.
     */
    private final TypeConverter<Tuple, V> valueConverter;

    /**
     * Given an entry processor's class, returns the deployment units the compute job is built
     * with.
     */
    private final Function<Class<?>, List<DeploymentUnit>> deploymentUnits;

    public BinaryKeyValueViewAdapter(IgniteCompute compute, ClientTable clientTable,
            KeyValueView<Tuple, Tuple> kvView, TypeConverter<Tuple, K> keyConverter,
            TypeConverter<Tuple, V> valueConverter, Function<Class<?>, List<DeploymentUnit>> deploymentUnits) {
        this.compute = compute;
        this.clientTable = clientTable;
        this.kvView = kvView;
        this.keyConverter = keyConverter;
        this.valueConverter = valueConverter;
        this.deploymentUnits = deploymentUnits;
    }

    @Override public String getName() {
        return this.clientTable.name();
    }

    @Override public Iterator<Cache.Entry<K, V>> iterator() {
        throw new UnsupportedOperationException();
    }

    @Override public <K1, V1> IgniteCache<K1, V1> withKeepBinary() {
        throw new UnsupportedOperationException();
    }

    @Override
    public IgniteFuture<V> getAndPutIfAbsentAsync(K key, V val)
            throws CacheException, TransactionException {
        throw new UnsupportedOperationException();
    }

    @Override public <R> QueryCursor<R> query(Query<R> query) {
        throw new UnsupportedOperationException();
    }

    @Override public FieldsQueryCursor<List<?>> query(SqlFieldsQuery qry) {
        throw new UnsupportedOperationException();
    }

    /**
     * With no whole-table size, the inherited size, sizeLong and sizeAsync all throw through this
     * method.
     */
    @Override public IgniteFuture<Long> sizeLongAsync(CachePeekMode... peekModes)
            throws CacheException {
        throw new UnsupportedOperationException();
    }

    /**
     * Reads synchronously through the view instead of the inherited getAsync path, which throws
     * here. The null transaction argument means the read is not part of an explicit transaction.
     */
    @Override public V get(K key) throws TransactionException {
        Tuple keyTuple = this.keyConverter.revert(key);
        Tuple valueTuple = this.kvView.get(null, keyTuple);

        return this.valueConverter.apply(valueTuple);
    }

    /**
     * Because this throws, inherited calls built on it, such as getEntry and getEntryAsync, fail
     * even though get works.
     */
    @Override public IgniteFuture<V> getAsync(K key) {
        throw new UnsupportedOperationException();
    }

    @Override public IgniteFuture<Map<K, V>> getAllAsync(Set<? extends K> keys)
            throws TransactionException {
        throw new UnsupportedOperationException();
    }

    /**
     * Because this throws, the inherited containsKey and containsKeys fail as well.
     */
    @Override public IgniteFuture<Boolean> containsKeyAsync(K key) throws TransactionException {
        throw new UnsupportedOperationException();
    }

    @Override public IgniteFuture<Void> putAsync(K key, V val) throws TransactionException {
        throw new UnsupportedOperationException();
    }

    @Override public IgniteFuture<V> getAndPutAsync(K key, V val) throws TransactionException {
        throw new UnsupportedOperationException();
    }

    @Override public IgniteFuture<Void> putAllAsync(Map<? extends K, ? extends V> map)
            throws TransactionException {
        throw new UnsupportedOperationException();
    }

    @Override public IgniteFuture<Boolean> putIfAbsentAsync(K key, V val) {
        throw new UnsupportedOperationException();
    }

    @Override public IgniteFuture<Boolean> removeAsync(K key) throws TransactionException {
        throw new UnsupportedOperationException();
    }

    @Override public IgniteFuture<Boolean> removeAsync(K key, V oldVal) throws TransactionException {
        throw new UnsupportedOperationException();
    }

    @Override public IgniteFuture<V> getAndRemoveAsync(K key) throws TransactionException {
        throw new UnsupportedOperationException();
    }

    @Override public IgniteFuture<Boolean> replaceAsync(K key, V oldVal, V newVal)
            throws TransactionException {
        throw new UnsupportedOperationException();
    }

    @Override public IgniteFuture<Boolean> replaceAsync(K key, V val) throws TransactionException {
        throw new UnsupportedOperationException();
    }

    @Override public IgniteFuture<V> getAndReplaceAsync(K key, V val) {
        throw new UnsupportedOperationException();
    }

    @Override public IgniteFuture<Void> removeAllAsync(Set<? extends K> keys)
            throws TransactionException {
        throw new UnsupportedOperationException();
    }

    @Override public IgniteFuture<Void> removeAllAsync() {
        throw new UnsupportedOperationException();
    }

    @Override public IgniteFuture<Void> clearAsync() {
        throw new UnsupportedOperationException();
    }

    @Override public IgniteFuture<Void> clearAsync(K key) {
        throw new UnsupportedOperationException();
    }

    @Override public IgniteFuture<Void> clearAllAsync(Set<? extends K> keys) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> IgniteFuture<T> invokeAsync(K key, EntryProcessor<K, V, T> entryProcessor,
            Object... arguments) throws TransactionException {
        // The key tuple is used twice: its columns go into the job arguments, and it also picks
        // the colocated node.
        Tuple keyTuple = this.keyConverter.revert(key);
        String tableName = this.clientTable.name();

        // Job arguments: processor class, table name, key column count, key column name/value pairs, user arguments.
        List<Object> params = new ArrayList<>();

        // Only the processor's class name is sent, not the instance, so fields set on the
        // processor object do not travel with the call.
        params.add(entryProcessor.getClass().getName());
        params.add(tableName);

        // Example: a key with columns ID=5 and REGION="eu", called with one argument 10, gives
        // [class, table, 2, "ID", 5, "REGION", "eu", 10]. The count marks where the name/value
        // pairs end.
        params.add(keyTuple.columnCount());
        for (int i = 0; i < keyTuple.columnCount(); i++) {
            params.add(keyTuple.columnName(i));
            params.add(keyTuple.value(i));
        }

        // User arguments go last, in order; an empty arguments array adds nothing.
        Collections.addAll(params, arguments);

        // Colocation sends the job to the node that holds the partition of this key in the named
        // table.
        JobTarget target = JobTarget.colocated(tableName, keyTuple);
        // The job uses the units returned for this processor class, and JDK marshalling for both
        // the argument array and the result.
        JobDescriptor<Object, Object> jobDescriptor = JobDescriptor
                .builder(ComputeJobNames.BINARY_ENTRY_PROCESSOR_JOB)
                .units(this.deploymentUnits.apply(entryProcessor.getClass()))
                .argumentMarshaller(new JdkMarshallerImpl<>())
                .resultMarshaller(new JdkMarshallerImpl<>())
                .build();

        // Unchecked cast: the job's result is treated as T without a check, so a type
        // mismatch surfaces as ClassCastException only where the value is used.
        return new IgniteFutureAdapter<>((CompletableFuture<T>) this.compute
                .executeAsync(target, jobDescriptor, params.toArray()));
    }

    @Override public void destroy() {
        throw new UnsupportedOperationException();
    }
}
