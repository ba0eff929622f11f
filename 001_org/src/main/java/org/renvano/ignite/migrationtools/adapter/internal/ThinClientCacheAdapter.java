package org.renvano.ignite.migrationtools.adapter.internal;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.cache.configuration.CacheEntryListenerConfiguration;
import javax.cache.expiry.ExpiryPolicy;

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
 * Exposes a CacheAdapter as a thin-client ClientCache. Each blocking method waits on the same base
 * future that its async twin wraps, so both forms share behavior and failure. Configuration,
 * keep-binary, expiry, continuous query and listener calls throw UnsupportedOperationException.
 */
public class ThinClientCacheAdapter<K, V> implements ClientCache<K, V> {

    private final CacheAdapter<K, V> base;

    public ThinClientCacheAdapter(CacheAdapter<K, V> base) {
        this.base = base;
    }

    /**
     * Static helper; the this. prefix used at call sites has no effect. Each call creates a new
     * wrapper around the given future.
     */
    private static <T> IgniteClientFuture<T> wrapFuture(CompletableFuture<T> fut) {
        return new IgniteClientFutureImpl<>(fut);
    }

    /**
     * Waits on the future and converts the checked exceptions into ClientException. On interrupt,
     * the thread's interrupt flag is set again before throwing, so callers higher up still see the
     * interruption. An ExecutionException is wrapped whole, so the original failure sits one level
     * deeper in the cause chain.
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

    @Override
    public String getName() {
        return this.base.getName();
    }

    @Override
    public ClientCacheConfiguration getConfiguration() throws ClientException {
        // Both configuration getters throw right away. The async form throws on call rather than
        // returning a failed future.
        throw new UnsupportedOperationException();
    }


    @Override
    public IgniteClientFuture<ClientCacheConfiguration> getConfigurationAsync() throws ClientException {
        throw new UnsupportedOperationException();
    }

    @Override
    public V get(K key) throws ClientException {
        return block(this.base.get(key));
    }

    @Override
    public IgniteClientFuture<V> getAsync(K key) {
        return this.wrapFuture(this.base.get(key));
    }

    @Override
    public void put(K key, V val) throws ClientException {
        // Returns only after base completes the write. A failed write surfaces as ClientException.
        block(this.base.put(key, val));
    }

    @Override
    public IgniteClientFuture<Void> putAsync(K key, V val) throws ClientException {
        return this.wrapFuture(this.base.put(key, val));
    }

    @Override
    public boolean containsKey(K key) throws ClientException {
        return block(this.base.containsKey(key));
    }

    @Override
    public IgniteClientFuture<Boolean> containsKeyAsync(K key) throws ClientException {
        return this.wrapFuture(this.base.containsKey(key));
    }

    /**
     * True or false comes from base for the whole set. The empty-set result is decided there.
     */
    @Override
    public boolean containsKeys(Set<? extends K> keys) throws ClientException {
        return block(this.base.containsKeys(keys));
    }


    @Override
    public IgniteClientFuture<Boolean> containsKeysAsync(Set<? extends K> keys) throws ClientException {
        return this.wrapFuture(this.base.containsKeys(keys));
    }

    @Override
    public int size(CachePeekMode... peekModes) throws ClientException {
        // base reports size as a long. toIntExact throws ArithmeticException above
        // Integer.MAX_VALUE, so 2,147,483,648 entries fail here instead of wrapping to a negative
        // number.
        return Math.toIntExact(block(this.base.size(peekModes)));
    }

    @Override
    public IgniteClientFuture<Integer> sizeAsync(CachePeekMode... peekModes) throws ClientException {
        // In the async form the same overflow does not throw here. The returned future completes
        // exceptionally instead.
        return this.wrapFuture(this.base.size(peekModes).thenApply(Math::toIntExact));
    }

    @Override
    public Map<K, V> getAll(Set<? extends K> keys) throws ClientException {
        return block(this.base.getAll(keys));
    }


    @Override
    public IgniteClientFuture<Map<K, V>> getAllAsync(Set<? extends K> keys) throws ClientException {
        return this.wrapFuture(this.base.getAll(keys));
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) throws ClientException {
        block(this.base.putAll(map));
    }

    @Override
    public IgniteClientFuture<Void> putAllAsync(Map<? extends K, ? extends V> map) throws ClientException {
        return this.wrapFuture(this.base.putAll(map));
    }

    @Override
    public boolean replace(K key, V oldVal, V newVal) throws ClientException {
        return block(this.base.replace(key, oldVal, newVal));
    }

    @Override
    public IgniteClientFuture<Boolean> replaceAsync(K key, V oldVal, V newVal) throws ClientException {
        return this.wrapFuture(this.base.replace(key, oldVal, newVal));
    }

    @Override
    public boolean replace(K key, V val) throws ClientException {
        return block(this.base.replace(key, val));
    }

    @Override
    public IgniteClientFuture<Boolean> replaceAsync(K key, V val) throws ClientException {
        return this.wrapFuture(this.base.replace(key, val));
    }

    @Override
    public boolean remove(K key) throws ClientException {
        return block(this.base.remove(key));
    }

    @Override
    public IgniteClientFuture<Boolean> removeAsync(K key) throws ClientException {
        return this.wrapFuture(this.base.remove(key));
    }

    @Override
    public boolean remove(K key, V oldVal) throws ClientException {
        return block(this.base.remove(key, oldVal));
    }

    @Override
    public IgniteClientFuture<Boolean> removeAsync(K key, V oldVal) throws ClientException {
        return this.wrapFuture(this.base.remove(key, oldVal));
    }

    @Override
    public void removeAll(Set<? extends K> keys) throws ClientException {
        block(this.base.removeAll(keys));
    }

    @Override
    public IgniteClientFuture<Void> removeAllAsync(Set<? extends K> keys) throws ClientException {
        return this.wrapFuture(this.base.removeAll(keys));
    }

    @Override
    public void removeAll() throws ClientException {
        // Blocks until base reports the removal finished, unlike removeAllAsync, which returns at
        // once.
        block(this.base.removeAll());
    }

    @Override
    public IgniteClientFuture<Void> removeAllAsync() throws ClientException {
        return this.wrapFuture(this.base.removeAll());
    }

    @Override
    public V getAndPut(K key, V val) throws ClientException {
        return block(this.base.getAndPut(key, val));
    }

    @Override
    public IgniteClientFuture<V> getAndPutAsync(K key, V val) throws ClientException {
        return this.wrapFuture(this.base.getAndPut(key, val));
    }

    @Override
    public V getAndRemove(K key) throws ClientException {
        return block(this.base.getAndRemove(key));
    }

    @Override
    public IgniteClientFuture<V> getAndRemoveAsync(K key) throws ClientException {
        return this.wrapFuture(this.base.getAndRemove(key));
    }

    @Override
    public V getAndReplace(K key, V val) throws ClientException {
        return block(this.base.getAndReplace(key, val));
    }

    @Override
    public IgniteClientFuture<V> getAndReplaceAsync(K key, V val) throws ClientException {
        return this.wrapFuture(this.base.getAndReplace(key, val));
    }

    @Override
    public boolean putIfAbsent(K key, V val) throws ClientException {
        return block(this.base.putIfAbsent(key, val));
    }

    @Override
    public IgniteClientFuture<Boolean> putIfAbsentAsync(K key, V val) throws ClientException {
        return this.wrapFuture(this.base.putIfAbsent(key, val));
    }

    @Override
    public V getAndPutIfAbsent(K key, V val) throws ClientException {
        return block(this.base.getAndPutIfAbsent(key, val));
    }

    @Override
    public IgniteClientFuture<V> getAndPutIfAbsentAsync(K key, V val) throws ClientException {
        return this.wrapFuture(this.base.getAndPutIfAbsent(key, val));
    }

    @Override
    public void clear() throws ClientException {
        block(this.base.clear());
    }

    @Override
    public IgniteClientFuture<Void> clearAsync() throws ClientException {
        return this.wrapFuture(this.base.clear());
    }

    @Override
    public void clear(K key) throws ClientException {
        block(this.base.clear(key));
    }

    @Override
    public IgniteClientFuture<Void> clearAsync(K key) throws ClientException {
        return this.wrapFuture(this.base.clear(key));
    }

    @Override
    public void clearAll(Set<? extends K> keys) throws ClientException {
        block(this.base.clearAll(keys));
    }

    @Override
    public IgniteClientFuture<Void> clearAllAsync(Set<? extends K> keys) throws ClientException {
        return this.wrapFuture(this.base.clearAll(keys));
    }


    @Override
    public <K1, V1> ClientCache<K1, V1> withKeepBinary() {
        // Unlike the IgniteCache adapter, this one offers no binary view. Callers get
        // UnsupportedOperationException, not ClientException.
        throw new UnsupportedOperationException();
    }

    @Override
    public <K1, V1> ClientCache<K1, V1> withExpirePolicy(ExpiryPolicy expiryPlc) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <K1, V1> ClientCache<K1, V1> withExpiryPolicy(ExpiryPolicy expiryPlc) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <R> QueryCursor<R> query(Query<R> qry) {
        return this.base.query(qry);
    }

    @Override
    public FieldsQueryCursor<List<?>> query(SqlFieldsQuery qry) {
        return this.base.query(qry);
    }

    /**
     * Only this overload refuses continuous queries. A ContinuousQuery passed without a listener
     * resolves to query(Query) above and is handed to base.
     */
    @Override
    public <R> QueryCursor<R> query(ContinuousQuery<K, V> qry, ClientDisconnectListener disconnectListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerCacheEntryListener(CacheEntryListenerConfiguration<K, V> cacheEntryListenerConfiguration) {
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
