/*
 * Exposes a CacheAdapter through the Ignite 2 thin-client ClientCache interface. Most supported
 * operations come in pairs that make the same call on the base: the synchronous form waits on the
 * returned CompletableFuture through block, and the async form wraps that future in an
 * IgniteClientFutureImpl. Sizes come back as long from the base and are narrowed to int with
 * Math.toIntExact. Configuration access, entry processors, keep-binary, expiry and skip-store
 * views, continuous queries and cache entry listeners all throw UnsupportedOperationException.
 */
package org.renvano.ignite.migrationtools.adapter.internal;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.cache.configuration.CacheEntryListenerConfiguration;
import javax.cache.expiry.ExpiryPolicy;
import javax.cache.processor.EntryProcessor;
import javax.cache.processor.EntryProcessorException;
import javax.cache.processor.EntryProcessorResult;

import org.apache.ignite.cache.CachePeekMode;
import org.apache.ignite.cache.query.ContinuousQuery;
import org.apache.ignite.cache.query.FieldsQueryCursor;
import org.apache.ignite.cache.query.Query;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.client.ClientCache;
import org.apache.ignite.client.ClientCacheConfiguration;
import org.apache.ignite.client.ClientDisconnectListener;
import org.apache.ignite.client.ClientException;
import org.apache.ignite.client.IgniteClientFuture;
import org.apache.ignite.internal.client.thin.IgniteClientFutureImpl;

/**
 * Wraps {@link CacheAdapter} in the Ignite2 Interface {@link ClientCache}.
 */
public class ThinClientCacheAdapter<K, V> implements ClientCache<K, V> {

    /**
     * Every supported operation is forwarded here; the class holds no other state.
     */
    private final CacheAdapter<K, V> base;

    /**
     * Keeps the given adapter as is, with no null check.
     */
    public ThinClientCacheAdapter(CacheAdapter<K, V> base) {
        this.base = base;
    }

    // ============ Helper boilerplate =============

    private static <T> IgniteClientFuture<T> wrapFuture(CompletableFuture<T> fut) {
        // Does not wait; a failure of the base future only shows when the caller waits on or
        // chains off the returned future.
        return new IgniteClientFutureImpl<>(fut);
    }

    /**
     * Turns the checked failures of get into ClientException so synchronous methods need no throws
     * clause of their own. On interrupt the thread's interrupt flag is set again before
     * rethrowing, so code further up still sees it. An ExecutionException is wrapped whole,
     * leaving the original failure two causes deep. CancellationException is unchecked and escapes
     * unwrapped.
     */
    private static <T> T block(CompletableFuture<T> fut) {
        try {
            return fut.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ClientException(e);
        } catch (ExecutionException e) {
            throw new ClientException(e);
        }
    }


    // ============ Implementation =================

    @Override
    public String getName() {
        return this.base.getName();
    }

    @Override
    public ClientCacheConfiguration getConfiguration() throws ClientException {
        // Thrown directly instead of returning a failed future, like the async variant below.
        throw new UnsupportedOperationException();
    }

    @Override
    public IgniteClientFuture<ClientCacheConfiguration> getConfigurationAsync() throws ClientException {
        throw new UnsupportedOperationException();
    }

    @Override
    public V get(K key) throws ClientException {
        // Blocks the calling thread until the base lookup completes.
        return block(this.base.get(key));
    }

    @Override
    public IgniteClientFuture<V> getAsync(K key) {
        return wrapFuture(this.base.get(key));
    }

    @Override
    public void put(K key, V val) throws ClientException {
        // Waits only for completion; the Void result is discarded.
        block(this.base.put(key, val));
    }

    @Override
    public IgniteClientFuture<Void> putAsync(K key, V val) throws ClientException {
        return wrapFuture(this.base.put(key, val));
    }

    @Override
    public boolean containsKey(K key) throws ClientException {
        // The Boolean from the base is unboxed here, so a future completed with null would throw
        // NullPointerException.
        return block(this.base.containsKey(key));
    }

    @Override
    public IgniteClientFuture<Boolean> containsKeyAsync(K key) throws ClientException {
        return wrapFuture(this.base.containsKey(key));
    }

    @Override
    public boolean containsKeys(Set<? extends K> keys) throws ClientException {
        // Unlike MappedKeyValueViewAdapterImpl, this adapter also forwards the multi-key check.
        return block(this.base.containsKeys(keys));
    }

    @Override
    public IgniteClientFuture<Boolean> containsKeysAsync(Set<? extends K> keys) throws ClientException {
        return wrapFuture(this.base.containsKeys(keys));
    }

    @Override
    public int size(CachePeekMode... peekModes) throws ClientException {
        // A count above Integer.MAX_VALUE, for example 3000000000, makes toIntExact throw
        // ArithmeticException directly rather than a ClientException.
        return Math.toIntExact(block(this.base.size(peekModes)));
    }

    @Override
    public IgniteClientFuture<Integer> sizeAsync(CachePeekMode... peekModes) throws ClientException {
        // Here the narrowing runs inside thenApply, so an overflow completes the returned future
        // exceptionally instead of throwing from this call.
        return wrapFuture(this.base.size(peekModes).thenApply(Math::toIntExact));
    }

    @Override
    public Map<K, V> getAll(Set<? extends K> keys) throws ClientException {
        // The map comes from the base as is.
        return block(this.base.getAll(keys));
    }

    @Override
    public IgniteClientFuture<Map<K, V>> getAllAsync(Set<? extends K> keys) throws ClientException {
        return wrapFuture(this.base.getAll(keys));
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) throws ClientException {
        // Blocks until the base reports the whole map written.
        block(this.base.putAll(map));
    }

    @Override
    public IgniteClientFuture<Void> putAllAsync(Map<? extends K, ? extends V> map) throws ClientException {
        return wrapFuture(this.base.putAll(map));
    }

    @Override
    public boolean replace(K key, V oldVal, V newVal) throws ClientException {
        // Three-argument form: base replaces only when the current value matches oldVal.
        return block(this.base.replace(key, oldVal, newVal));
    }

    @Override
    public IgniteClientFuture<Boolean> replaceAsync(K key, V oldVal, V newVal) throws ClientException {
        return wrapFuture(this.base.replace(key, oldVal, newVal));
    }

    @Override
    public boolean replace(K key, V val) throws ClientException {
        // Two-argument form: no expected value is passed, only key and new value.
        return block(this.base.replace(key, val));
    }

    @Override
    public IgniteClientFuture<Boolean> replaceAsync(K key, V val) throws ClientException {
        return wrapFuture(this.base.replace(key, val));
    }

    @Override
    public boolean remove(K key) throws ClientException {
        return block(this.base.remove(key));
    }

    @Override
    public IgniteClientFuture<Boolean> removeAsync(K key) throws ClientException {
        return wrapFuture(this.base.remove(key));
    }

    @Override
    public boolean remove(K key, V oldVal) throws ClientException {
        // The conditional remove passes the expected old value through to the base.
        return block(this.base.remove(key, oldVal));
    }

    @Override
    public IgniteClientFuture<Boolean> removeAsync(K key, V oldVal) throws ClientException {
        return wrapFuture(this.base.remove(key, oldVal));
    }

    @Override
    public void removeAll(Set<? extends K> keys) throws ClientException {
        // Removes only the listed keys; the no-argument overload below forwards to a separate base
        // call.
        block(this.base.removeAll(keys));
    }

    @Override
    public IgniteClientFuture<Void> removeAllAsync(Set<? extends K> keys) throws ClientException {
        return wrapFuture(this.base.removeAll(keys));
    }

    @Override
    public void removeAll() throws ClientException {
        // Calls the base's no-argument removeAll, distinct from the base's clear used by clear().
        block(this.base.removeAll());
    }

    @Override
    public IgniteClientFuture<Void> removeAllAsync() throws ClientException {
        return wrapFuture(this.base.removeAll());
    }

    @Override
    public V getAndPut(K key, V val) throws ClientException {
        // Returns the previous value as the base reports it.
        return block(this.base.getAndPut(key, val));
    }

    @Override
    public IgniteClientFuture<V> getAndPutAsync(K key, V val) throws ClientException {
        return wrapFuture(this.base.getAndPut(key, val));
    }

    @Override
    public V getAndRemove(K key) throws ClientException {
        return block(this.base.getAndRemove(key));
    }

    @Override
    public IgniteClientFuture<V> getAndRemoveAsync(K key) throws ClientException {
        return wrapFuture(this.base.getAndRemove(key));
    }

    @Override
    public V getAndReplace(K key, V val) throws ClientException {
        return block(this.base.getAndReplace(key, val));
    }

    @Override
    public IgniteClientFuture<V> getAndReplaceAsync(K key, V val) throws ClientException {
        return wrapFuture(this.base.getAndReplace(key, val));
    }

    @Override
    public boolean putIfAbsent(K key, V val) throws ClientException {
        // Same unboxing of a Boolean result as containsKey.
        return block(this.base.putIfAbsent(key, val));
    }

    @Override
    public IgniteClientFuture<Boolean> putIfAbsentAsync(K key, V val) throws ClientException {
        return wrapFuture(this.base.putIfAbsent(key, val));
    }

    @Override
    public V getAndPutIfAbsent(K key, V val) throws ClientException {
        return block(this.base.getAndPutIfAbsent(key, val));
    }

    @Override
    public IgniteClientFuture<V> getAndPutIfAbsentAsync(K key, V val) throws ClientException {
        return wrapFuture(this.base.getAndPutIfAbsent(key, val));
    }

    @Override
    public void clear() throws ClientException {
        // Forwarded to the base's clear, not to removeAll.
        block(this.base.clear());
    }

    @Override
    public IgniteClientFuture<Void> clearAsync() throws ClientException {
        return wrapFuture(this.base.clear());
    }

    @Override
    public void clear(K key) throws ClientException {
        block(this.base.clear(key));
    }

    @Override
    public IgniteClientFuture<Void> clearAsync(K key) throws ClientException {
        return wrapFuture(this.base.clear(key));
    }

    @Override
    public void clearAll(Set<? extends K> keys) throws ClientException {
        // Multi-key clear is forwarded as one base call, not one per key.
        block(this.base.clearAll(keys));
    }

    @Override
    public IgniteClientFuture<Void> clearAllAsync(Set<? extends K> keys) throws ClientException {
        return wrapFuture(this.base.clearAll(keys));
    }

    public <T> T invoke(K key, EntryProcessor<K, V, T> entryProcessor, Object... arguments) throws EntryProcessorException, ClientException {
        throw new UnsupportedOperationException();
    }

    public <T> IgniteClientFuture<T> invokeAsync(K key, EntryProcessor<K, V, T> entryProcessor, Object... arguments) throws ClientException {
        throw new UnsupportedOperationException();
    }

    public <T> Map<K, EntryProcessorResult<T>> invokeAll(Set<? extends K> keys, EntryProcessor<K, V, T> entryProcessor, Object... arguments) throws ClientException {
        throw new UnsupportedOperationException();
    }

    public <T> IgniteClientFuture<Map<K, EntryProcessorResult<T>>> invokeAllAsync(Set<? extends K> keys, EntryProcessor<K, V, T> entryProcessor, Object... arguments) throws ClientException {
        throw new UnsupportedOperationException();
    }

    @Override
    public <K1, V1> ClientCache<K1, V1> withKeepBinary() {
        // Unlike MappedKeyValueViewAdapterImpl, no binary view is offered from this adapter.
        throw new UnsupportedOperationException();
    }

    @Override
    public <K1, V1> ClientCache<K1, V1> withExpirePolicy(ExpiryPolicy expiryPlc) {
        // Only withExpirePolicy is marked as an override; withExpiryPolicy and withSkipStore below
        // are not annotated and throw the same way.
        throw new UnsupportedOperationException();
    }

    public <K1, V1> ClientCache<K1, V1> withExpiryPolicy(ExpiryPolicy expiryPlc) {
        throw new UnsupportedOperationException();
    }

    public <K1, V1> ClientCache<K1, V1> withSkipStore() {
        throw new UnsupportedOperationException();
    }

    @Override
    public <R> QueryCursor<R> query(Query<R> qry) {
        // Waits for the base to produce the cursor, then returns it for the caller to iterate.
        return block(this.base.query(qry));
    }

    @Override
    public FieldsQueryCursor<List<?>> query(SqlFieldsQuery qry) {
        // SQL fields queries get their cursor from the base without a future, so nothing is
        // blocked or wrapped.
        return this.base.query(qry);
    }

    @Override
    public <R> QueryCursor<R> query(ContinuousQuery<K, V> qry, ClientDisconnectListener disconnectListener) {
        // Continuous queries are refused whatever the disconnect listener.
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerCacheEntryListener(CacheEntryListenerConfiguration<K, V> cacheEntryListenerConfiguration) {
        // Both registration overloads and deregistration throw, so no listener is ever attached.
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerCacheEntryListener(CacheEntryListenerConfiguration<K, V> cacheEntryListenerConfiguration, ClientDisconnectListener disconnectListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deregisterCacheEntryListener(CacheEntryListenerConfiguration<K, V> cacheEntryListenerConfiguration) {
        throw new UnsupportedOperationException();
    }
}
