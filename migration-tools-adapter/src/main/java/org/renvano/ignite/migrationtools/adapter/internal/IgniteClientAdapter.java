/*
 * Adapts the Ignite 2 thin-client IgniteClient interface onto the same ClientAdapter used by the
 * node facade. Thin-client cache configurations are turned into CacheConfiguration through a
 * BeanUtils copy set up once in the static block. Each cache that comes back is wrapped in a
 * ThinClientCacheAdapter. Async methods pass their futures through wrapFuture, which rewrites
 * Ignite 3 table errors as ClientException with thin-client style messages. Sync methods block,
 * some through those translated futures and some on the raw ones. A missing cache is returned as a
 * proxy that fails on first use, and the unsupported members throw.
 */
package org.renvano.ignite.migrationtools.adapter.internal;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.beanutils.FluentPropertyBeanIntrospector;
import org.apache.commons.beanutils.PropertyUtilsBean;
import org.apache.ignite.IgniteBinary;
import org.apache.ignite.cache.QueryEntity;
import org.apache.ignite.cache.query.FieldsQueryCursor;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.client.ClientAtomicConfiguration;
import org.apache.ignite.client.ClientAtomicLong;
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
import org.apache.ignite.internal.client.thin.IgniteClientFutureImpl;
import org.apache.ignite.plugin.CachePluginConfiguration;
import org.apache.ignite3.lang.ErrorGroups;
import org.apache.ignite3.lang.IgniteException;
import org.apache.ignite3.lang.TableNotFoundException;
import org.jetbrains.annotations.Nullable;

public class IgniteClientAdapter implements IgniteClient {

    /**
     * Matches Ignite 3 messages with an optional schema prefix. For example, "Table with name
     * 'PUBLIC.PERSON' already exists." gives PERSON in the tableName group.
     */
    private static final Pattern TABLE_ALREADY_EXISTS_EXCEPTION_PATTERN =
            Pattern.compile("Table with name '((?<schemaName>\\w+)\\.)?(?<tableName>\\w+)' already exists\\.");

    /**
     * Same shape as the pattern above, but for the "not found." message.
     */
    private static final Pattern TABLE_NOT_FOUND_EXCEPTION_PATTERN =
            Pattern.compile("Table with name '((?<schemaName>\\w+)\\.)?(?<tableName>\\w+)' not found\\.");

    /**
     * Shared by every conversion and set up once in the static block, with fluent setters enabled
     * and custom converters.
     */
    private static final BeanUtilsBean BEAN_UTILS;

    private final ClientAdapter base;

    static {
        PropertyUtilsBean propertyUtils = new PropertyUtilsBean();
        // Lets BeanUtils treat setters that return a value, such as fluent ones returning this, as
        // writable properties.
        propertyUtils.addBeanIntrospector(new FluentPropertyBeanIntrospector());

        var converterUtils = new ConvertUtilsBean();

        // Turns an array source into a fixed-size List view, for example a QueryEntity[] into a
        // Collection property. A non-array value becomes null.
        converterUtils.register(new Converter() {
            @Override
            public <T> T convert(Class<T> aClass, Object o) {
                if (o.getClass().isArray()) {
                    return (T) Arrays.asList((Object[]) o);
                }

                return null;
            }
        }, Collection.class);

        // Passes a plugin configuration array through unchanged. Any other value becomes null.
        converterUtils.register(new Converter() {
            @Override
            public <T> T convert(Class<T> aClass, Object o) {
                if (o != null && o instanceof CachePluginConfiguration[]) {
                    return (T) o;
                }

                return null;
            }
        }, CachePluginConfiguration[].class);

        BEAN_UTILS = new BeanUtilsBean(converterUtils, propertyUtils);
    }

    public IgniteClientAdapter(ClientAdapter baseAdapter) {
        this.base = baseAdapter;
    }

    /**
     * Copies the Ignite 2 client configuration's properties, plugin configurations included, into a
     * cache configuration. The argument is modified in place: null query entities become an empty
     * array, and callers see this change on their own object.
     */
    private static <K, V> CacheConfiguration<K, V> convert(ClientCacheConfiguration ccfg) {
        var c = new CacheConfiguration<K, V>();

        try {
            // Replacing null with an empty array makes sure the Collection converter gets an array
            // to turn into a list.
            if (ccfg.getQueryEntities() == null) {
                ccfg.setQueryEntities(new QueryEntity[0]);
            }

            // Copies each readable property of ccfg onto the same-named property of c, running
            // values through the converters registered above.
            BEAN_UTILS.copyProperties(c, ccfg);
            return c;
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException("Error converting ClientCacheConfiguration into CacheConfiguration", e);
        }
    }

    private static <T> IgniteClientFuture<T> wrapFuture(CompletableFuture<T> fut) {
        // Inspects the cause of the failure, since dependent stages report it wrapped in a
        // CompletionException. Throwing inside exceptionally makes the returned stage fail with
        // the thrown ClientException.
        var withExceptionHandler = fut.<T>exceptionally((e) -> {
            var ex = e.getCause();
            if (ex instanceof IgniteException) {
                var ignEx = (IgniteException) ex;
                // Only SQL validation errors are matched against the message patterns. For
                // example, "Table with name 'PUBLIC.PERSON' already exists." becomes "Failed to
                // start cache (a cache with the same name is already started): PERSON".
                if (ignEx.code() == ErrorGroups.Sql.STMT_VALIDATION_ERR && "SQL".equals(ignEx.groupName())) {
                    var matcher = TABLE_ALREADY_EXISTS_EXCEPTION_PATTERN.matcher(ignEx.getMessage());
                    if (matcher.find()) {
                        throw new ClientException("Failed to start cache (a cache with the same name is already started): " + matcher.group("tableName"), ex);
                    }

                    matcher = TABLE_NOT_FOUND_EXCEPTION_PATTERN.matcher(ignEx.getMessage());
                    if (matcher.find()) {
                        throw new ClientException("Cache does not exist", ex);
                    }
                } else if (ex instanceof TableNotFoundException) {
                    throw new ClientException("Cache does not exist", ex);
                }
            }
            // Any failure not matched above keeps its original message, now as a ClientException.
            throw new ClientException(ex.getMessage(), ex);
        });

        // Adapts the handled CompletableFuture to the thin-client future type that the interface
        // returns.
        return new IgniteClientFutureImpl<>(withExceptionHandler);
    }

    /**
     * Used for raw ClientAdapter futures. Their failures skip the translation in wrapFuture and
     * arrive wrapped in a ClientException.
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

    /**
     * Used for futures already passed through wrapFuture, so the translated ClientException is the
     * inner cause.
     */
    private static <T> T block(IgniteClientFuture<T> fut) {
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
    public <K, V> ClientCache<K, V> getOrCreateCache(String name) throws ClientException {
        // Goes through the async variant, so its errors get the translated messages.
        return block(getOrCreateCacheAsync(name));
    }

    @Override
    public <K, V> IgniteClientFuture<ClientCache<K, V>> getOrCreateCacheAsync(String name) throws ClientException {
        // A configuration that sets only the name, so every other setting keeps its
        // CacheConfiguration default.
        var cfg = new CacheConfiguration<K, V>().setName(name);
        return wrapFuture(base.getOrCreateCache(cfg)
                .thenApply(cache -> new ThinClientCacheAdapter<K, V>(cache)))
                ;
    }

    @Override
    public <K, V> ClientCache<K, V> getOrCreateCache(ClientCacheConfiguration cfg) throws ClientException {
        return block(getOrCreateCacheAsync(cfg));
    }

    @Override
    public <K, V> IgniteClientFuture<ClientCache<K, V>> getOrCreateCacheAsync(ClientCacheConfiguration cfg) throws ClientException {
        return wrapFuture(base.<K, V>getOrCreateCache(convert(cfg))
                .thenApply(cache ->new ThinClientCacheAdapter<K, V>(cache)))
                ;
    }

    @Override
    public <K, V> ClientCache<K, V> cache(String name) {
        // The ClientAdapter lookup is synchronous and yields null when no such cache exists.
        var cache = base.<K, V>cache(name);
        if (cache != null) {
            return new ThinClientCacheAdapter<>(cache);
        } else {
            // The default implementation of the .cache method does not return an error. Instead it returns a proxy that will return
            // an exception the moment a cache method is called
            return (ClientCache<K, V>) Proxy.newProxyInstance(this.getClass().getClassLoader(), new Class[]{ClientCache.class}, (proxy, method, args) -> {
                var ex = new ClientException("Cache does not exist");

                // Methods that return a thin-client future get an already-failed future, so async
                // callers see the failure through the future. Every other call, including equals,
                // hashCode and toString routed through the proxy, throws at once.
                if (IgniteClientFuture.class.equals(method.getReturnType())) {
                    return new IgniteClientFutureImpl<>(CompletableFuture.failedFuture(ex));
                }

                throw ex;
            });
        }
    }

    @Override
    public <K, V> ClientCache<K, V> createCache(String name) throws ClientException {
        var cfg = new CacheConfiguration<K, V>().setName(name);
        // Blocks on the raw future, so a failure here is not passed through the message
        // translation in wrapFuture.
        return block(base.createCache(cfg).thenApply(cache -> new ThinClientCacheAdapter<K, V>(cache)));
    }

    @Override
    public <K, V> IgniteClientFuture<ClientCache<K, V>> createCacheAsync(String name) throws ClientException {
        var cfg = new CacheConfiguration<K, V>().setName(name);
        return wrapFuture(base.createCache(cfg)
                .thenApply(cache -> new ThinClientCacheAdapter<K, V>(cache)));
    }

    @Override
    public <K, V> ClientCache<K, V> createCache(ClientCacheConfiguration cfg) throws ClientException {
        // Same as the name-only variant: convert mutates cfg, then the raw future is awaited
        // without the translation in wrapFuture.
        return block(base.<K, V>createCache(convert(cfg)).thenApply(cache -> new ThinClientCacheAdapter<K, V>(cache)));
    }

    @Override
    public <K, V> IgniteClientFuture<ClientCache<K, V>> createCacheAsync(ClientCacheConfiguration cfg) throws ClientException {
        return wrapFuture(base.<K, V>createCache(convert(cfg))
                .thenApply(cache -> new ThinClientCacheAdapter<K, V>(cache)));
    }

    @Override
    public Collection<String> cacheNames() throws ClientException {
        // Raw block: failures arrive wrapped in a ClientException without translation.
        return block(base.cacheNames());
    }

    @Override
    public IgniteClientFuture<Collection<String>> cacheNamesAsync() throws ClientException {
        return wrapFuture(base.cacheNames());
    }

    @Override
    public void destroyCache(String name) throws ClientException {
        // Raw block, so a missing table is reported without the "Cache does not exist" message
        // that destroyCacheAsync produces.
        block(base.destroyCache(name));
    }

    @Override
    public IgniteClientFuture<Void> destroyCacheAsync(String name) throws ClientException {
        return wrapFuture(base.destroyCache(name));
    }

    /**
     * Always throws. The node facade's destroyCaches, by contrast, destroys the named caches in
     * parallel.
     */
    public void destroyCaches(Collection<String> names) throws ClientException {
        throw new UnsupportedOperationException("Will not be implemented in this version of the adapter");
    }

    public IgniteClientFuture<Void> destroyCachesAsync(Collection<String> names) throws ClientException {
        throw new UnsupportedOperationException("Will not be implemented in this version of the adapter");
    }

    @Override
    public void close() {
        try {
            // Any exception from the ClientAdapter, checked or unchecked, is rethrown wrapped in
            // RuntimeException.
            base.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Not Supported Methods

    @Override
    public IgniteBinary binary() {
        throw new UnsupportedOperationException();
    }

    @Override
    public FieldsQueryCursor<List<?>> query(SqlFieldsQuery qry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientTransactions transactions() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientCompute compute() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientCompute compute(ClientClusterGroup grp) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientCluster cluster() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientServices services() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientServices services(ClientClusterGroup grp) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientAtomicLong atomicLong(String name, long initVal, boolean create) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientAtomicLong atomicLong(String name, ClientAtomicConfiguration cfg, long initVal, boolean create) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> ClientIgniteSet<T> set(String name, @Nullable ClientCollectionConfiguration cfg) {
        throw new UnsupportedOperationException();
    }
}
