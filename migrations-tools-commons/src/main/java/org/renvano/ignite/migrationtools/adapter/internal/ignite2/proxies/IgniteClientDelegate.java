/*
 * Implements the IgniteClient interface by forwarding each call to an IgniteClientProxy target.
 * Calls that return a cache wrap the target's result in a ClientCacheDelegate; their async forms
 * go through ClientCacheDelegate.wrapFuture instead. Overloads that take a
 * ClientCacheConfiguration first turn it into a CacheConfiguration with the injected converter,
 * then call the target's overload that accepts that type. All other methods pass their arguments
 * through and return the target's result unchanged. The only state is the two final fields set at
 * construction, and close is forwarded to the target.
 */
package org.renvano.ignite.migrationtools.adapter.internal.ignite2.proxies;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.apache.ignite.IgniteBinary;
import org.apache.ignite.IgniteException;
import org.apache.ignite.cache.query.FieldsQueryCursor;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.client.ClientAtomicConfiguration;
import org.apache.ignite.client.ClientAtomicLong;
import org.apache.ignite.client.ClientAtomicSequence;
import org.apache.ignite.client.ClientCache;
import org.apache.ignite.client.ClientCacheConfiguration;
import org.apache.ignite.client.ClientCluster;
import org.apache.ignite.client.ClientClusterGroup;
import org.apache.ignite.client.ClientCollectionConfiguration;
import org.apache.ignite.client.ClientCompute;
import org.apache.ignite.client.ClientException;
import org.apache.ignite.client.ClientIgniteSet;
import org.apache.ignite.client.ClientServices;
import org.apache.ignite.client.ClientTransactions;
import org.apache.ignite.client.IgniteClient;
import org.apache.ignite.client.IgniteClientFuture;
import org.apache.ignite.configuration.CacheConfiguration;
import org.renvano.ignite.migrationtools.adapter.internal.ignite2.proxies.client.IgniteClientProxy;

public class IgniteClientDelegate implements IgniteClient {
    /**
     * Receives every call; set once and never replaced.
     */
    private final IgniteClientProxy target;
    /**
     * Used only by the four ClientCacheConfiguration overloads; its wildcard result is cast to the
     * caller's key and value types without a runtime check.
     */
    private final Function<ClientCacheConfiguration, CacheConfiguration<?,?>> cacheConfigConverter;

    /**
     * Neither argument is checked here, so a null converter fails only when a configuration
     * overload first calls apply.
     */
    public IgniteClientDelegate(IgniteClientProxy target, Function<ClientCacheConfiguration, CacheConfiguration<?, ?>> cacheConfigConverter) {
        this.target = target;
        this.cacheConfigConverter = cacheConfigConverter;
    }

    @Override
    public <K, V> ClientCache<K, V> getOrCreateCache(String cacheName) throws ClientException {
        // The name-only overloads need no conversion and hand the name straight to the target.
        return new ClientCacheDelegate<>(target.getOrCreateCache(cacheName));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <K, V> ClientCache<K, V> getOrCreateCache(ClientCacheConfiguration cacheCfg) throws ClientException {
        // The cast is unchecked because generics are erased, so a converter producing mismatched
        // key or value types is not caught at this line.
        CacheConfiguration<K, V> cfg = (CacheConfiguration<K, V>) this.cacheConfigConverter.apply(cacheCfg);
        return new ClientCacheDelegate<>(target.getOrCreateCache(cfg));
    }

    @Override
    public <K, V> IgniteClientFuture<ClientCache<K, V>> getOrCreateCacheAsync(String cacheName) throws ClientException {
        // wrapFuture adapts the target's future to the IgniteClientFuture of ClientCache that this
        // interface must return.
        return ClientCacheDelegate.wrapFuture(target.getOrCreateCacheAsync(cacheName));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <K, V> IgniteClientFuture<ClientCache<K, V>> getOrCreateCacheAsync(ClientCacheConfiguration cacheCfg) throws ClientException {
        // Conversion runs on the calling thread before the async call starts, so an exception from
        // the converter is thrown directly rather than through the returned future.
        CacheConfiguration<K, V> cfg = (CacheConfiguration<K, V>) this.cacheConfigConverter.apply(cacheCfg);
        return ClientCacheDelegate.wrapFuture(target.getOrCreateCacheAsync(cfg));
    }

    @Override
    public <K, V> ClientCache<K, V> cache(String cacheName) {
        // Each call builds a new wrapper, so two calls with the same name give distinct delegate
        // objects over whatever the target returns.
        return new ClientCacheDelegate<>(target.cache(cacheName));
    }

    @Override
    public Collection<String> cacheNames() throws ClientException {
        // Name lists and destroy calls involve no cache objects or configurations, so they are
        // forwarded without any wrapping.
        return target.cacheNames();
    }

    @Override
    public IgniteClientFuture<Collection<String>> cacheNamesAsync() throws ClientException {
        return target.cacheNamesAsync();
    }

    @Override
    public void destroyCache(String cacheName) throws ClientException {
        target.destroyCache(cacheName);
    }

    @Override
    public IgniteClientFuture<Void> destroyCacheAsync(String cacheName) throws ClientException {
        return target.destroyCacheAsync(cacheName);
    }

    @Override
    public void destroyCaches(Collection<String> names) throws ClientException {
        target.destroyCaches(names);
    }

    @Override
    public IgniteClientFuture<Void> destroyCachesAsync(Collection<String> names) throws ClientException {
        return target.destroyCachesAsync(names);
    }

    @Override
    public <K, V> ClientCache<K, V> createCache(String cacheName) throws ClientException {
        // Same wrapping as getOrCreateCache; whether an existing cache is an error is left to the
        // target.
        return new ClientCacheDelegate<>(target.createCache(cacheName));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <K, V> ClientCache<K, V> createCache(ClientCacheConfiguration cacheCfg) throws ClientException {
        // Same conversion and unchecked cast as the getOrCreateCache overload.
        CacheConfiguration<K, V> cfg = (CacheConfiguration<K, V>) this.cacheConfigConverter.apply(cacheCfg);
        return new ClientCacheDelegate<>(target.createCache(cfg));
    }

    @Override
    public <K, V> IgniteClientFuture<ClientCache<K, V>> createCacheAsync(String cacheName) throws ClientException {
        return ClientCacheDelegate.wrapFuture(target.createCacheAsync(cacheName));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <K, V> IgniteClientFuture<ClientCache<K, V>> createCacheAsync(ClientCacheConfiguration cacheCfg) throws ClientException {
        CacheConfiguration<K, V> cfg = (CacheConfiguration<K, V>) this.cacheConfigConverter.apply(cacheCfg);
        return ClientCacheDelegate.wrapFuture(target.createCacheAsync(cfg));
    }

    @Override
    public IgniteBinary binary() {
        // From here on, results are returned as the target gives them, so callers receive the
        // target's own binary, query, transaction, compute, cluster and service objects.
        return target.binary();
    }

    @Override
    public FieldsQueryCursor<List<?>> query(SqlFieldsQuery qry) {
        return target.query(qry);
    }

    @Override
    public ClientTransactions transactions() {
        return target.transactions();
    }

    @Override
    public ClientCompute compute() {
        return target.compute();
    }

    @Override
    public ClientCompute compute(ClientClusterGroup grp) {
        return target.compute(grp);
    }

    @Override
    public ClientCluster cluster() {
        return target.cluster();
    }

    @Override
    public ClientServices services() {
        return target.services();
    }

    @Override
    public ClientServices services(ClientClusterGroup grp) {
        return target.services(grp);
    }

    @Override
    public ClientAtomicLong atomicLong(String name, long initVal, boolean create) {
        // Atomic and set factories forward every argument, including the create flag, to the
        // matching target overload.
        return target.atomicLong(name, initVal, create);
    }

    @Override
    public ClientAtomicLong atomicLong(String name, ClientAtomicConfiguration cfg, long initVal, boolean create) {
        return target.atomicLong(name, cfg, initVal, create);
    }

    @Override
    public <T> ClientIgniteSet<T> set(String name, ClientCollectionConfiguration cfg) {
        return target.set(name, cfg);
    }

    @Override
    public ClientAtomicSequence atomicSequence(String name, long initVal, boolean create) throws IgniteException {
        return target.atomicSequence(name, initVal, create);
    }

    @Override
    public ClientAtomicSequence atomicSequence(String name, ClientAtomicConfiguration cfg, long initVal, boolean create) throws IgniteException {
        return target.atomicSequence(name, cfg, initVal, create);
    }

    @Override
    public void close() {
        // This delegate holds nothing of its own to release; closing it closes the target.
        target.close();
    }
}
