/*
 * Declares the cache operations of the Ignite 2 thin client's ClientCache as an interface of its
 * own, so migration code can be written against this type rather than the client class. Most
 * operations come as a pair: a blocking form declared to throw ClientException, and an Async twin
 * that returns an IgniteClientFuture for the same result. The with... methods return another
 * ClientCacheProxy, so a keep-binary, expiry or skip-store view stays behind the same interface.
 * The interface declares no state and no required call order of its own.
 */
package org.renvano.ignite.migrationtools.adapter.internal.ignite2.proxies.client;

import java.util.List;
import java.util.Map;
import java.util.Set;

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
import org.apache.ignite.client.ClientDisconnectListener;
import org.apache.ignite.client.ClientException;
import org.apache.ignite.client.IgniteClientFuture;
import org.apache.ignite.configuration.CacheConfiguration;

/**
 * Proxy of {@link org.apache.ignite.client.ClientCache}.
 */
public interface ClientCacheProxy<K, V> {
    /**
     * Blocking single-key read; getAsync below returns the same value through a future instead of
     * waiting for it.
     */
    V get(K key) throws ClientException;

    IgniteClientFuture<V> getAsync(K key);

    void put(K key, V val) throws ClientException;

    IgniteClientFuture<Void> putAsync(K key, V val) throws ClientException;

    boolean containsKey(K key) throws ClientException;

    IgniteClientFuture<Boolean> containsKeyAsync(K key) throws ClientException;

    /**
     * Keys arrive as a Set, so a key cannot be listed twice, and one boolean answers for the whole
     * set rather than giving a result per key.
     */
    boolean containsKeys(Set<? extends K> keys) throws ClientException;

    IgniteClientFuture<Boolean> containsKeysAsync(Set<? extends K> keys) throws ClientException;

    String getName();

    CacheConfiguration getConfiguration() throws ClientException;

    IgniteClientFuture<CacheConfiguration<K, V>> getConfigurationAsync() throws ClientException;

    int size(CachePeekMode... peekModes) throws ClientException;

    IgniteClientFuture<Integer> sizeAsync(CachePeekMode... peekModes) throws ClientException;

    Map<K, V> getAll(Set<? extends K> keys) throws ClientException;

    IgniteClientFuture<Map<K, V>> getAllAsync(Set<? extends K> keys) throws ClientException;

    void putAll(Map<? extends K, ? extends V> map) throws ClientException;

    IgniteClientFuture<Void> putAllAsync(Map<? extends K, ? extends V> map) throws ClientException;

    /**
     * The three-argument replace compares values: newVal is written only when the stored value
     * equals oldVal, as in JCache. The two-argument form below needs only that the key already
     * exists.
     */
    boolean replace(K key, V oldVal, V newVal) throws ClientException;

    IgniteClientFuture<Boolean> replaceAsync(K key, V oldVal, V newVal) throws ClientException;

    boolean replace(K key, V val) throws ClientException;

    IgniteClientFuture<Boolean> replaceAsync(K key, V val) throws ClientException;

    boolean remove(K key) throws ClientException;

    IgniteClientFuture<Boolean> removeAsync(K key) throws ClientException;

    /**
     * Conditional remove, as in JCache: the entry goes only if its stored value equals oldVal, and
     * the boolean tells whether it went.
     */
    boolean remove(K key, V oldVal) throws ClientException;

    IgniteClientFuture<Boolean> removeAsync(K key, V oldVal) throws ClientException;

    /**
     * Two overloads: with a key set only those keys are removed; with no argument every entry of
     * the cache is.
     */
    void removeAll(Set<? extends K> keys) throws ClientException;

    IgniteClientFuture<Void> removeAllAsync(Set<? extends K> keys) throws ClientException;

    void removeAll() throws ClientException;

    IgniteClientFuture<Void> removeAllAsync() throws ClientException;

    /**
     * Each getAnd... method returns the value held before the change, which is null when the key
     * had none.
     */
    V getAndPut(K key, V val) throws ClientException;

    IgniteClientFuture<V> getAndPutAsync(K key, V val) throws ClientException;

    V getAndRemove(K key) throws ClientException;

    IgniteClientFuture<V> getAndRemoveAsync(K key) throws ClientException;

    V getAndReplace(K key, V val) throws ClientException;

    IgniteClientFuture<V> getAndReplaceAsync(K key, V val) throws ClientException;

    /**
     * putIfAbsent reports success as a boolean, while getAndPutIfAbsent below returns the value
     * already present instead.
     */
    boolean putIfAbsent(K key, V val) throws ClientException;

    IgniteClientFuture<Boolean> putIfAbsentAsync(K key, V val) throws ClientException;

    V getAndPutIfAbsent(K key, V val) throws ClientException;

    IgniteClientFuture<V> getAndPutIfAbsentAsync(K key, V val) throws ClientException;

    void clear() throws ClientException;

    IgniteClientFuture<Void> clearAsync() throws ClientException;

    void clear(K key) throws ClientException;

    IgniteClientFuture<Void> clearAsync(K key) throws ClientException;

    void clearAll(Set<? extends K> keys) throws ClientException;

    IgniteClientFuture<Void> clearAllAsync(Set<? extends K> keys) throws ClientException;

    <T> T invoke(K key, EntryProcessor<K, V, T> entryProc, Object... args) throws EntryProcessorException, ClientException;

    <T> IgniteClientFuture<T> invokeAsync(K key, EntryProcessor<K, V, T> entryProc, Object... args) throws ClientException;

    <T> Map<K, EntryProcessorResult<T>> invokeAll(Set<? extends K> keys, EntryProcessor<K, V, T> entryProc, Object... args) throws ClientException;

    <T> IgniteClientFuture<Map<K, EntryProcessorResult<T>>> invokeAllAsync(Set<? extends K> keys, EntryProcessor<K, V, T> entryProc,
            Object... args)
            throws ClientException;

    <K1, V1> ClientCacheProxy<K1, V1> withKeepBinary();

    <K1, V1> ClientCacheProxy<K1, V1> withExpirePolicy(ExpiryPolicy plc);

    <K1, V1> ClientCacheProxy<K1, V1> withExpiryPolicy(ExpiryPolicy plc);

    <K1, V1> ClientCacheProxy<K1, V1> withSkipStore();

    <R> QueryCursor<R> query(Query<R> qry);

    <R> QueryCursor<R> query(ContinuousQuery<K, V> qry, ClientDisconnectListener disconnectListener);

    /**
     * SQL fields queries have their own overload, which yields a FieldsQueryCursor whose rows are
     * lists of column values. Other queries use the generic query(Query).
     */
    FieldsQueryCursor<List<?>> query(SqlFieldsQuery qry);

    /**
     * The overload that also takes a ClientDisconnectListener lets the caller hear when the client
     * connection that carries the listener's events is lost.
     */
    void registerCacheEntryListener(CacheEntryListenerConfiguration<K, V> cacheEntryLsnrCfg);

    void registerCacheEntryListener(CacheEntryListenerConfiguration<K, V> cacheEntryLsnrCfg, ClientDisconnectListener disconnectListener);

    /**
     * Deregistration takes a configuration object, so a caller must keep the one it registered
     * with to undo that registration.
     */
    void deregisterCacheEntryListener(CacheEntryListenerConfiguration<K, V> cacheEntryLsnrCfg);
}
