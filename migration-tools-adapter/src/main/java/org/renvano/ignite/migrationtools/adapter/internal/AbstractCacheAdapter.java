/*
 * Implements the Ignite cache interface on top of asynchronous operations that subclasses supply.
 * Nearly every blocking call starts its async counterpart and waits on get(), so a subclass that
 * provides the async methods gets the blocking ones as well. Some async calls are built here from
 * simpler ones: the int size narrows the long size, entries wrap plain gets, and multi-key
 * contains and invokeAll start one call per key and combine the answers. Locks, metrics, cache
 * loading, local views and listeners throw UnsupportedOperationException. Entry results use the
 * inner MyCacheEntry, which only carries a key and a value.
 */
package org.renvano.ignite.migrationtools.adapter.internal;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.cache.Cache;
import javax.cache.CacheException;
import javax.cache.CacheManager;
import javax.cache.configuration.CacheEntryListenerConfiguration;
import javax.cache.configuration.Configuration;
import javax.cache.expiry.ExpiryPolicy;
import javax.cache.integration.CompletionListener;
import javax.cache.processor.EntryProcessor;
import javax.cache.processor.EntryProcessorException;
import javax.cache.processor.EntryProcessorResult;

import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteException;
import org.apache.ignite.cache.CacheEntry;
import org.apache.ignite.cache.CacheEntryProcessor;
import org.apache.ignite.cache.CacheMetrics;
import org.apache.ignite.cache.CachePeekMode;
import org.apache.ignite.cache.ReadRepairStrategy;
import org.apache.ignite.cache.query.Query;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.QueryDetailMetrics;
import org.apache.ignite.cache.query.QueryMetrics;
import org.apache.ignite.cluster.ClusterGroup;
import org.apache.ignite.lang.IgniteBiPredicate;
import org.apache.ignite.lang.IgniteClosure;
import org.apache.ignite.lang.IgniteFuture;
import org.apache.ignite.lang.IgniteInClosure;
import org.apache.ignite.mxbean.CacheMetricsMXBean;
import org.apache.ignite.transactions.TransactionException;
import org.renvano.ignite.migrationtools.adapter.internal.futures.IgniteFutureAdapter;
import org.renvano.ignite.migrationtools.adapter.internal.sql.TransformedCursor;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract {@link IgniteCache} adapter that maps the synchronous API onto the asynchronous one;
 * unsupported operations throw {@link UnsupportedOperationException}.
 */
public abstract class AbstractCacheAdapter<K, V> implements IgniteCache<K, V> {

    /**
     * Blocks on the future from getAsync, so any failure of that future is thrown from here.
     */
    @Override public V get(K key) {
        return this.getAsync(key).get();
    }

    @Override public Map<K, V> getAll(Set<? extends K> keys) {
        return this.getAllAsync(keys).get();
    }

    @Override public boolean containsKey(K key) {
        return this.containsKeyAsync(key).get();
    }

    @Override public void put(K key, V val) {
        this.putAsync(key, val).get();
    }

    @Override public V getAndPut(K key, V val) {
        return this.getAndPutAsync(key, val).get();
    }

    @Override public void putAll(Map<? extends K, ? extends V> map) {
        this.putAllAsync(map).get();
    }

    @Override public boolean putIfAbsent(K key, V val) {
        return this.putIfAbsentAsync(key, val).get();
    }

    @Override public boolean remove(K key) {
        return this.removeAsync(key).get();
    }

    @Override public boolean remove(K key, V val) {
        return this.removeAsync(key, val).get();
    }

    @Override public V getAndRemove(K key) {
        return this.getAndRemoveAsync(key).get();
    }

    @Override public boolean replace(K key, V oldVal, V newVal) {
        return this.replaceAsync(key, oldVal, newVal).get();
    }

    @Override public boolean replace(K key, V val) {
        return this.replaceAsync(key, val).get();
    }

    @Override public V getAndReplace(K key, V val) {
        return this.getAndReplaceAsync(key, val).get();
    }

    @Override public void removeAll(Set<? extends K> keys) {
        this.removeAllAsync(keys).get();
    }

    /**
     * Throws before the listener is used, so a CompletionListener passed here is never notified.
     */
    @Override public void loadAll(Set<? extends K> keys, boolean replaceExisting,
            CompletionListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override public void removeAll() {
        this.removeAllAsync().get();
    }

    @Override public void clear() {
        this.clearAsync().get();
    }

    @Override public <C extends Configuration<K, V>> C getConfiguration(Class<C> klass) {
        throw new UnsupportedOperationException();
    }

    /**
     * No CacheManager stands behind this adapter, so callers cannot reach one through the cache.
     */
    @Override public CacheManager getCacheManager() {
        throw new UnsupportedOperationException();
    }

    /**
     * Does nothing because this class holds no fields or resources; isClosed keeps returning false
     * after this call.
     */
    @Override public void close() {

    }

    @Override public boolean isClosed() {
        return false;
    }

    @Override public <T> T unwrap(Class<T> klass) {
        throw new UnsupportedOperationException();
    }

    @Override public void registerCacheEntryListener(
            CacheEntryListenerConfiguration<K, V> configuration) {
        throw new UnsupportedOperationException();
    }

    @Override public void deregisterCacheEntryListener(
            CacheEntryListenerConfiguration<K, V> configuration) {
        throw new UnsupportedOperationException();
    }

    /**
     * The legacy withAsync/future pair is not offered; the ...Async methods that return
     * IgniteFuture are the asynchronous route.
     */
    @Override public IgniteCache<K, V> withAsync() {
        throw new UnsupportedOperationException();
    }

    @Override public boolean isAsync() {
        throw new UnsupportedOperationException();
    }

    @Override public <R> IgniteFuture<R> future() {
        throw new UnsupportedOperationException();
    }

    /**
     * None of the with... decorators are offered, so every call gets this adapter's default
     * behaviour.
     */
    @Override public IgniteCache<K, V> withExpiryPolicy(ExpiryPolicy policy) {
        throw new UnsupportedOperationException();
    }

    @Override public IgniteCache<K, V> withSkipStore() {
        throw new UnsupportedOperationException();
    }

    @Override public IgniteCache<K, V> withNoRetries() {
        throw new UnsupportedOperationException();
    }

    @Override public IgniteCache<K, V> withPartitionRecover() {
        throw new UnsupportedOperationException();
    }

    @Override public <K1, V1> IgniteCache<K1, V1> withAllowAtomicOpsInTx() {
        throw new UnsupportedOperationException();
    }

    @Override public IgniteCache<K, V> withReadRepair(ReadRepairStrategy strategy) {
        throw new UnsupportedOperationException();
    }

    /**
     * Each of the four load variants throws, whether or not a filter or arguments are given.
     */
    @Override
    public void loadCache(@Nullable IgniteBiPredicate<K, V> filter,
            @Nullable Object... args) throws CacheException {
        throw new UnsupportedOperationException();
    }

    @Override
    public IgniteFuture<Void> loadCacheAsync(@Nullable IgniteBiPredicate<K, V> filter,
            @Nullable Object... args) throws CacheException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void localLoadCache(@Nullable IgniteBiPredicate<K, V> filter,
            @Nullable Object... args) throws CacheException {
        throw new UnsupportedOperationException();
    }

    @Override
    public IgniteFuture<Void> localLoadCacheAsync(@Nullable IgniteBiPredicate<K, V> filter,
            @Nullable Object... args) throws CacheException {
        throw new UnsupportedOperationException();
    }

    /**
     * Waits on getAndPutIfAbsentAsync, so it works only as far as the subclass implements that
     * method.
     */
    @Override
    public V getAndPutIfAbsent(K key, V val) throws CacheException, TransactionException {
        return this.getAndPutIfAbsentAsync(key, val).get();
    }

    /**
     * Explicit locking is not offered; lock, lockAll and isLocalLocked all throw.
     */
    @Override public Lock lock(K key) {
        throw new UnsupportedOperationException();
    }

    @Override public Lock lockAll(Collection<? extends K> keys) {
        throw new UnsupportedOperationException();
    }

    @Override public boolean isLocalLocked(K key, boolean byCurrThread) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterable<Cache.Entry<K, V>> localEntries(CachePeekMode... peekModes) throws CacheException {
        throw new UnsupportedOperationException();
    }

    /**
     * No query metrics are kept, so reading or resetting them throws.
     */
    @Override public QueryMetrics queryMetrics() {
        throw new UnsupportedOperationException();
    }

    @Override public void resetQueryMetrics() {
        throw new UnsupportedOperationException();
    }

    @Override public Collection<? extends QueryDetailMetrics> queryDetailMetrics() {
        throw new UnsupportedOperationException();
    }

    @Override public void resetQueryDetailMetrics() {
        throw new UnsupportedOperationException();
    }

    @Override public void localEvict(Collection<? extends K> keys) {
        throw new UnsupportedOperationException();
    }

    @Override public V localPeek(K key, CachePeekMode... peekModes) {
        throw new UnsupportedOperationException();
    }

    /**
     * Goes through sizeAsync, so the same int overflow check applies here.
     */
    @Override public int size(CachePeekMode... peekModes) throws CacheException {
        return this.sizeAsync(peekModes).get();
    }

    /**
     * Narrows the long from sizeLongAsync with Math.toIntExact, which throws ArithmeticException
     * when the count does not fit an int. For example, 3,000,000,000 entries fail rather than wrap
     * to a negative number. The closure is cast to an intersection with Serializable so the lambda
     * object itself is serializable.
     */
    @Override
    public IgniteFuture<Integer> sizeAsync(CachePeekMode... peekModes) throws CacheException {
        return this.sizeLongAsync(peekModes)
                .chain((IgniteClosure<IgniteFuture<Long>, Integer> & Serializable) future -> Math
                        .toIntExact(future.get()));
    }

    @Override public long sizeLong(CachePeekMode... peekModes) throws CacheException {
        return this.sizeLongAsync(peekModes).get();
    }

    /**
     * sizeLongAsync with a partition throws below, so a per-partition size always fails.
     */
    @Override public long sizeLong(int partition, CachePeekMode... peekModes) throws CacheException {
        return this.sizeLongAsync(partition, peekModes).get();
    }

    @Override
    public IgniteFuture<Long> sizeLongAsync(int partition, CachePeekMode... peekModes)
            throws CacheException {
        throw new UnsupportedOperationException();
    }

    /**
     * The local size variants throw, unlike size and sizeLong, which go through sizeLongAsync.
     */
    @Override public int localSize(CachePeekMode... peekModes) {
        throw new UnsupportedOperationException();
    }

    @Override public long localSizeLong(CachePeekMode... peekModes) {
        throw new UnsupportedOperationException();
    }

    @Override public long localSizeLong(int partition, CachePeekMode... peekModes) {
        throw new UnsupportedOperationException();
    }

    @Override public <T> Map<K, EntryProcessorResult<T>> invokeAll(Set<? extends K> keys,
            EntryProcessor<K, V, T> entryProcessor, Object... args) throws TransactionException {
        return this.invokeAllAsync(keys, entryProcessor, args).get();
    }

    @Override public <T> Map<K, EntryProcessorResult<T>> invokeAll(
            Map<? extends K, ? extends EntryProcessor<K, V, T>> map, Object... args)
            throws TransactionException {
        return this.invokeAllAsync(map, args).get();
    }

    /**
     * Starts one invokeAsync per map entry before returning, then wraps the result map in an
     * already completed future. The returned future is done at once even while the per-key calls
     * are still running.
     */
    @Override public <T> IgniteFuture<Map<K, EntryProcessorResult<T>>> invokeAllAsync(
            Map<? extends K, ? extends EntryProcessor<K, V, T>> map, Object... args)
            throws TransactionException {
        // Keys come from the input map, so each appears once and the result holds one entry per
        // request.
        ConcurrentMap<K, EntryProcessorResult<T>> ret = new ConcurrentHashMap<>(map.size());

        for (var e : map.entrySet()) {
            K key = e.getKey();
            EntryProcessor<K, V, T> processor = e.getValue();
            IgniteFuture<T> fut = this.invokeAsync(key, processor, args);
            // The method reference fut::get becomes the EntryProcessorResult, so waiting is
            // deferred until a caller reads that key's result. A failed processor therefore
            // surfaces from that result's get(), not from the returned future.
            ret.put(key, fut::get);
        }

        return new IgniteFutureAdapter<>(CompletableFuture.completedFuture(ret));
    }

    @Override public CacheEntry<K, V> getEntry(K key) throws TransactionException {
        return this.getEntryAsync(key).get();
    }

    /**
     * Chains on getAsync. A null value maps to a null entry, so a missing key yields null rather
     * than an entry holding null. The entry's key is the argument as given, not one read back from
     * the cache.
     */
    @Override
    public IgniteFuture<CacheEntry<K, V>> getEntryAsync(K key) throws TransactionException {
        return this.getAsync(key).chain(
                (IgniteClosure<IgniteFuture<V>, CacheEntry<K, V>> & Serializable) future -> {
                    V val = future.get();
                    if (val == null) {
                        return null;
                    }
                    return new MyCacheEntry(key, val);
                });
    }

    @Override public Collection<CacheEntry<K, V>> getEntries(Set<? extends K> keys)
            throws TransactionException {
        return this.getEntriesAsync(keys).get();
    }

    /**
     * Maps each entry of the map returned by getAllAsync to a MyCacheEntry, in that map's
     * iteration order, and collects them into a new list.
     */
    @Override public IgniteFuture<Collection<CacheEntry<K, V>>> getEntriesAsync(Set<? extends K> keys)
            throws TransactionException {

        return this.getAllAsync(keys).chain(
                (IgniteClosure<IgniteFuture<Map<K, V>>, Collection<CacheEntry<K, V>>> & Serializable) future -> {
                    return future.get().entrySet().stream()
                            .map(e -> new MyCacheEntry(e.getKey(), e.getValue()))
                            .collect(Collectors.toList());
                });
    }

    /**
     * Reads outside a transaction are not offered, unlike getAll.
     */
    @Override public Map<K, V> getAllOutTx(Set<? extends K> keys) {
        throw new UnsupportedOperationException();
    }

    @Override public IgniteFuture<Map<K, V>> getAllOutTxAsync(Set<? extends K> keys) {
        throw new UnsupportedOperationException();
    }

    @Override public boolean containsKeys(Set<? extends K> keys) throws TransactionException {
        return this.containsKeysAsync(keys).get();
    }

    /**
     * Starts one containsKeyAsync per key and joins the answers through listeners instead of
     * blocking. Example with keys {a, b, c}: n starts at 3. If b reports false, ret completes
     * false at once, and later answers cannot change it because CompletableFuture ignores further
     * complete calls. If all three report true, the third decrement reaches 0 and ret completes
     * true.
     */
    @Override public IgniteFuture<Boolean> containsKeysAsync(Set<? extends K> keys)
            throws TransactionException {
        // An empty set is rejected instead of answered true: with no keys, no listener would be
        // registered and ret would never complete.
        if (keys.isEmpty()) {
            throw new IllegalArgumentException("Must provide at least one key");
        }

        // Counts checks still outstanding. The listeners may run on other threads, so the counter
        // is atomic.
        AtomicInteger n = new AtomicInteger(keys.size());
        CompletableFuture<Boolean> ret = new CompletableFuture<>();

        // Completes with false as soon as any key is missing, or with true once every key was found.
        for (K key : keys) {
            IgniteFuture<Boolean> f = containsKeyAsync(key);
            f.listen((IgniteInClosure<IgniteFuture<Boolean>> & Serializable) future -> {
                Boolean hasKey;
                try {
                    hasKey = future.get();
                } catch (IgniteException e) {
                    // A failed check fails the whole result, which would otherwise never complete.
                    ret.completeExceptionally(e);
                    return;
                }
                if (!hasKey) {
                    ret.complete(false);
                }

                int remainingFutures = n.decrementAndGet();
                // The hasKey guard keeps a final false answer from completing true. When the last
                // answer is true but an earlier one was false, ret is already completed false and
                // this call has no effect.
                if (remainingFutures == 0 && hasKey) {
                    ret.complete(true);
                }
            });

        }
        return new IgniteFutureAdapter<>(ret);
    }

    @Override public void clear(K key) {
        this.clearAsync(key).get();
    }

    @Override public void clearAll(Set<? extends K> keys) {
        this.clearAllAsync(keys).get();
    }

    /**
     * Local clears throw, while clear(key) and clearAll go through their async counterparts.
     */
    @Override public void localClear(K key) {
        throw new UnsupportedOperationException();
    }

    @Override public void localClearAll(Set<? extends K> keys) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T invoke(K key, EntryProcessor<K, V, T> entryProcessor, Object... arguments)
            throws EntryProcessorException {
        return this.invokeAsync(key, entryProcessor, arguments).get();
    }

    @Override public <T> T invoke(K key, CacheEntryProcessor<K, V, T> entryProcessor,
            Object... arguments) throws TransactionException {
        // The cast picks the EntryProcessor overload of invokeAsync, which the subclass
        // implements.
        return this.invokeAsync(key, (EntryProcessor<K, V, T>) entryProcessor, arguments).get();
    }

    @Override public <T> IgniteFuture<T> invokeAsync(K key, CacheEntryProcessor<K, V, T> entryProcessor,
            Object... arguments) throws TransactionException {
        // Without the cast this call would resolve to this same CacheEntryProcessor overload and
        // recurse without end.
        return this.invokeAsync(key, (EntryProcessor<K, V, T>) entryProcessor, arguments);
    }

    @Override public <T> IgniteFuture<Map<K, EntryProcessorResult<T>>> invokeAllAsync(
            Set<? extends K> keys, EntryProcessor<K, V, T> entryProcessor, Object... args)
            throws TransactionException {
        // Every key maps to the same processor instance. Keys come from a Set, so toMap sees no
        // duplicate keys and throws no collision error.
        Map<? extends K, EntryProcessor<K, V, T>> req = keys.stream()
                .collect(Collectors.toMap(Function.identity(), k -> entryProcessor));

        return this.invokeAllAsync(req, args);
    }

    @Override public <T> Map<K, EntryProcessorResult<T>> invokeAll(Set<? extends K> keys,
            CacheEntryProcessor<K, V, T> entryProcessor, Object... args) throws TransactionException {
        return this.invokeAllAsync(keys, entryProcessor, args).get();
    }

    @Override public <T> IgniteFuture<Map<K, EntryProcessorResult<T>>> invokeAllAsync(
            Set<? extends K> keys, CacheEntryProcessor<K, V, T> entryProcessor, Object... args)
            throws TransactionException {
        // Same expansion as the EntryProcessor variant; the CacheEntryProcessor is stored as a
        // plain EntryProcessor value.
        Map<? extends K, EntryProcessor<K, V, T>> req = keys.stream()
                .collect(Collectors.toMap(Function.identity(), k -> entryProcessor));

        return this.invokeAllAsync(req, args);
    }

    /**
     * Rebalancing, index readiness, metrics, statistics and partition preloading are all not
     * offered.
     */
    @Override public IgniteFuture<Boolean> rebalance() {
        throw new UnsupportedOperationException();
    }

    @Override public IgniteFuture<?> indexReadyFuture() {
        throw new UnsupportedOperationException();
    }

    @Override public CacheMetrics metrics() {
        throw new UnsupportedOperationException();
    }

    @Override public CacheMetrics metrics(ClusterGroup grp) {
        throw new UnsupportedOperationException();
    }

    @Override public CacheMetrics localMetrics() {
        throw new UnsupportedOperationException();
    }

    @Override public Collection<Integer> lostPartitions() {
        throw new UnsupportedOperationException();
    }

    @Override public void enableStatistics(boolean enabled) {
        throw new UnsupportedOperationException();
    }

    @Override public void clearStatistics() {
        throw new UnsupportedOperationException();
    }

    @Override public void preloadPartition(int partition) {
        throw new UnsupportedOperationException();
    }

    @Override public IgniteFuture<Void> preloadPartitionAsync(int partition) {
        throw new UnsupportedOperationException();
    }

    @Override public boolean localPreloadPartition(int partition) {
        throw new UnsupportedOperationException();
    }

    @Override public CacheMetricsMXBean mxBean() {
        throw new UnsupportedOperationException();
    }

    @Override public CacheMetricsMXBean localMxBean() {
        throw new UnsupportedOperationException();
    }

    public int localEntrySize(K key) {
        throw new UnsupportedOperationException();
    }

    public boolean touch(K key) {
        throw new UnsupportedOperationException();
    }

    /**
     * Runs the subclass's query(Query) and hands its cursor, with the transformer, to
     * TransformedCursor, which is the cursor the caller iterates.
     */
    @Override public <T, R> QueryCursor<R> query(Query<T> qry,
            IgniteClosure<T, R> transformer) {
        QueryCursor<T> cursor = this.query(qry);
        return new TransformedCursor<>(cursor, transformer);
    }

    /**
     * "inner" class implementing the {@link CacheEntry} interface.
     */
    protected class MyCacheEntry implements CacheEntry<K, V> {

        private final K key;

        private final V val;

        /**
         * Stores the key and value as given, with no copies and no null checks.
         */
        public MyCacheEntry(K key, V val) {
            this.key = key;
            this.val = val;
        }

        /**
         * No entry version is tracked, so version() always throws.
         */
        @Override public Comparable version() {
            throw new UnsupportedOperationException();
        }

        @Override public K getKey() {
            return key;
        }

        @Override public V getValue() {
            return val;
        }

        @Override public <T> T unwrap(Class<T> clazz) {
            // Compares classes with ==, so only MyCacheEntry.class itself matches.
            // CacheEntry.class or a subclass is rejected with IllegalArgumentException.
            if (clazz == MyCacheEntry.class) {
                return (T) this;
            } else {
                throw new IllegalArgumentException(
                        "Only " + MyCacheEntry.class.getName() + " is supported.");
            }
        }
    }
}
