/*
 * Declares the top-level Ignite 2 thin client API, IgniteClient, as an interface of its own. It
 * extends AutoCloseable, so a client can be used in try-with-resources. Every cache it hands out
 * comes back as a ClientCacheProxy, whether the cache is looked up, created or got-or-created.
 * Transactions, compute, cluster, services, binary, sets and atomic structures are instead
 * returned as the client's own types. close is redeclared without a throws clause, so closing
 * needs no checked-exception handling.
 */
package org.renvano.ignite.migrationtools.adapter.internal.ignite2.proxies.client;

import java.util.Collection;
import java.util.List;

import org.apache.ignite.IgniteBinary;
import org.apache.ignite.IgniteException;
import org.apache.ignite.cache.query.FieldsQueryCursor;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.client.ClientAtomicConfiguration;
import org.apache.ignite.client.ClientAtomicLong;
import org.apache.ignite.client.ClientAtomicSequence;
import org.apache.ignite.client.ClientCluster;
import org.apache.ignite.client.ClientClusterGroup;
import org.apache.ignite.client.ClientCollectionConfiguration;
import org.apache.ignite.client.ClientCompute;
import org.apache.ignite.client.ClientException;
import org.apache.ignite.client.ClientIgniteSet;
import org.apache.ignite.client.ClientServices;
import org.apache.ignite.client.ClientTransactions;
import org.apache.ignite.client.IgniteClientFuture;
import org.apache.ignite.configuration.CacheConfiguration;
import org.jetbrains.annotations.Nullable;

/**
 * Proxy interface of {@link org.apache.ignite.client.IgniteClient}.
 */
public interface IgniteClientProxy extends AutoCloseable {
    <K, V> ClientCacheProxy<K, V> getOrCreateCache(String name) throws ClientException;

    <K, V> IgniteClientFuture<ClientCacheProxy<K, V>> getOrCreateCacheAsync(String name) throws ClientException;

    <K, V> ClientCacheProxy<K, V> getOrCreateCache(CacheConfiguration<K, V> cacheCfg) throws ClientException;

    <K, V> IgniteClientFuture<ClientCacheProxy<K, V>> getOrCreateCacheAsync(CacheConfiguration<K, V> cacheCfg) throws ClientException;

    <K, V> ClientCacheProxy<K, V> cache(String name);

    /**
     * Gives the cache names known to the cluster; the Async form delivers the same collection
     * through a future.
     */
    Collection<String> cacheNames() throws ClientException;

    IgniteClientFuture<Collection<String>> cacheNamesAsync() throws ClientException;

    void destroyCache(String name) throws ClientException;

    IgniteClientFuture<Void> destroyCacheAsync(String name) throws ClientException;

    /**
     * Bulk form of destroyCache that takes a collection of names, with its own Async variant.
     */
    void destroyCaches(Collection<String> cacheNames) throws ClientException;

    IgniteClientFuture<Void> destroyCachesAsync(Collection<String> cacheNames) throws ClientException;

    <K, V> ClientCacheProxy<K, V> createCache(String name) throws ClientException;

    <K, V> IgniteClientFuture<ClientCacheProxy<K, V>> createCacheAsync(String name) throws ClientException;

    <K, V> ClientCacheProxy<K, V> createCache(CacheConfiguration<K, V> cacheCfg) throws ClientException;

    <K, V> IgniteClientFuture<ClientCacheProxy<K, V>> createCacheAsync(CacheConfiguration<K, V> cacheCfg) throws ClientException;

    /**
     * Unlike the cache methods, these accessors return Ignite client types directly rather than
     * proxies.
     */
    IgniteBinary binary();

    FieldsQueryCursor<List<?>> query(SqlFieldsQuery qry);

    ClientTransactions transactions();

    ClientCompute compute();

    ClientCompute compute(ClientClusterGroup grp);

    ClientCluster cluster();

    ClientServices services();

    ClientServices services(ClientClusterGroup grp);

    /**
     * The create flag decides whether a missing atomic long is made, starting at initVal. The
     * overload below adds a ClientAtomicConfiguration for how it is created.
     */
    public ClientAtomicLong atomicLong(String name, long initVal, boolean create);

    ClientAtomicLong atomicLong(String name, ClientAtomicConfiguration configuration, long initVal, boolean create);

    @Override
    void close();

    <T> ClientIgniteSet<T> set(String name, @Nullable ClientCollectionConfiguration cfg);

    /**
     * Follows the same create and initVal rules as atomicLong, but these are declared to throw
     * IgniteException rather than ClientException.
     */
    ClientAtomicSequence atomicSequence(String name, long initVal,
            boolean create) throws IgniteException;

    ClientAtomicSequence atomicSequence(String name, ClientAtomicConfiguration cfg, long initVal,
            boolean create) throws IgniteException;
}
