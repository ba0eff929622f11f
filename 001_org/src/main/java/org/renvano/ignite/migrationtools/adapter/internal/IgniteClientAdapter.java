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
import org.apache.ignite3.lang.IgniteException;
import org.jetbrains.annotations.Nullable;

/**
 * Ignite 2 thin-client IgniteClient facade over a ClientAdapter. Cache lifecycle and lookup are
 * backed, and the remaining members throw UnsupportedOperationException.
 */
public class IgniteClientAdapter implements IgniteClient {

  /**
   * These patterns recognise table errors from the base adapter so they can be reported in Ignite
   * 2 wording. The schema prefix is optional: for "Table with name 'PUBLIC.PERSON' already
   * exists." the tableName group is PERSON.
   */
  private static final Pattern TABLE_ALREADY_EXISTS_EXCEPTION_PATTERN = Pattern.compile( "Table with name '((?<schemaName>\\w+)\\.)?(?<tableName>\\w+)' already exists\\.");
  private static final Pattern TABLE_NOT_FOUND_EXCEPTION_PATTERN = Pattern.compile( "Table with name '((?<schemaName>\\w+)\\.)?(?<tableName>\\w+)' not found\\.");

  /**
   * Copies a ClientCacheConfiguration into a CacheConfiguration by matching property names.
   */
  private static final BeanUtilsBean BEAN_UTILS;
  static {
    var propertyUtils = new PropertyUtilsBean();
    // CacheConfiguration setters return the instance, and the fluent introspector lets BeanUtils
    // treat them as writable properties.
    propertyUtils.addBeanIntrospector(new FluentPropertyBeanIntrospector());
    var converterUtils = new ConvertUtilsBean();
    // Array values copied into Collection-typed properties become a fixed-size list view of the
    // array. Any non-array value becomes null. The value is dereferenced, so it must not be null.
    converterUtils.register(new Converter() {
      @Override
      public <T> T convert(Class<T> type, Object value) {
        if (value.getClass().isArray()) {
          return (T) Arrays.asList((Object[]) value);
        } else {
          return null;
        }
      }
    }, Collection.class);
    BEAN_UTILS = new BeanUtilsBean(converterUtils, propertyUtils);
  }

  private final ClientAdapter base;

  public IgniteClientAdapter(ClientAdapter baseAdapter) {
    this.base = baseAdapter;
  }

  private static <K, V> CacheConfiguration<K, V> convert(ClientCacheConfiguration ccfg) {
    var c = new CacheConfiguration<>();
    try {
      // The Collection converter cannot take null, so a missing array is replaced first. This
      // writes to the caller's configuration object.
      if (ccfg.getQueryEntities() == null) {
        // Default missing query entities to an empty array before copying.
        ccfg.setQueryEntities(new QueryEntity[0]);
      }

      // Only properties readable on the source and writable on the target under the same name are
      // copied.
      BEAN_UTILS.copyProperties(c, ccfg);
      return (CacheConfiguration<K, V>) c;
    } catch (IllegalAccessException | InvocationTargetException e) {
      throw new RuntimeException("Error converting ClientCacheConfiguration into CacheConfiguration", e);
    }
  }

  private static <T> IgniteClientFuture<T> wrapFuture(CompletableFuture<T> fut) {
    // The failure seen here wraps the stage error, so the real error is its cause.
    var withExceptionHandler = fut.exceptionally(e -> {
      var cause = e.getCause();
      if (cause instanceof  IgniteException) {
        var ignEx = (IgniteException) cause;
        // Only this error code in the SQL group is translated, and its message decides which
        // Ignite 2 error is produced.
        if (ignEx.code() == 262148 && "SQL".equals(ignEx.groupName())) {
          var matcher = TABLE_ALREADY_EXISTS_EXCEPTION_PATTERN.matcher(ignEx.getMessage());
          if (matcher.find()) {
            var tableNameStr = matcher.group("tableName");
            // The message names only the table, without its schema.
            throw new ClientException(
                "Failed to start cache (a cache with the same name is already started): " + tableNameStr,
                cause);
          }

          matcher = TABLE_NOT_FOUND_EXCEPTION_PATTERN.matcher(ignEx.getMessage());
          if (matcher.find()) {
            throw new ClientException( "Cache does not exist", cause);
          }
        }
      }
      // Any other failure becomes a ClientException carrying the cause's message. Throwing inside
      // exceptionally fails the returned future with that exception wrapped in a
      // CompletionException.
      throw new ClientException(cause.getMessage(), cause);
    });
    return new IgniteClientFutureImpl<>(withExceptionHandler);
  }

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
   * Same as the overload above, but for futures already in the thin-client type.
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
    return block(this.<K, V>getOrCreateCacheAsync(name));
  }

  @Override
  public <K, V> IgniteClientFuture<ClientCache<K, V>> getOrCreateCacheAsync(String name)
      throws ClientException {
    // Only the name is set, and everything else keeps CacheConfiguration defaults.
    var cfg = new CacheConfiguration<K, V>().setName(name);
    var cacheAdapter = this.base.<K, V>getOrCreateCache(cfg);
    return wrapFuture(cacheAdapter.thenApply(base -> new ThinClientCacheAdapter<>(base)));
  }

  @Override
  public <K, V> ClientCache<K, V> getOrCreateCache(ClientCacheConfiguration cfg) throws ClientException {
    return block(getOrCreateCacheAsync(cfg));
  }

  @Override
  public <K, V> IgniteClientFuture<ClientCache<K, V>> getOrCreateCacheAsync(ClientCacheConfiguration cfg)
      throws ClientException {
    // The conversion writes back to cfg when cfg has no query entities.
    var cfg2 = IgniteClientAdapter.<K, V>convert(cfg);
    var cacheAdapter = this.base.<K, V>getOrCreateCache(cfg2);
    return wrapFuture(cacheAdapter.thenApply(base -> new ThinClientCacheAdapter<>(base)));
  }

  @Override
  public <K, V> ClientCache<K, V> cache(String name) {
    var cache = this.base.<K, V>cache(name);
    if (cache != null) {
      return new ThinClientCacheAdapter<>(cache);
    } else {
      // If the cache does not exist, return a lazy cache that complains (an exception) when an operation is performed
      // on it.
      return (ClientCache<K, V>) Proxy.newProxyInstance(this.getClass().getClassLoader(),
          new Class[]{ClientCache.class},
          (proxy, method, args) -> {
      // The proxy also receives equals, hashCode and toString, so even those throw. Methods
      // returning IgniteClientFuture get a failed future instead of a throw.
      var ex = new ClientException("Cache does not exist");
      if (IgniteClientFuture.class.equals(method.getReturnType())) {
        return new IgniteClientFutureImpl<>(CompletableFuture.failedFuture(ex));
      } else {
        throw ex;
      }
        });
    }
  }

  @Override
  public <K, V> ClientCache<K, V> createCache(String name) throws ClientException {
    var cfg = new CacheConfiguration<K, V>().setName(name);
    var cacheAdapter = this.base.<K, V>createCache(cfg);
    // Unlike the async variants, this path skips wrapFuture, so table errors are not reworded and
    // the ExecutionException is wrapped directly.
    return block(cacheAdapter.thenApply(base -> new ThinClientCacheAdapter<>(base)));
  }

  @Override
  public <K, V> IgniteClientFuture<ClientCache<K, V>> createCacheAsync(String name)
      throws ClientException {
    var cfg = new CacheConfiguration<K, V>().setName(name);
    var cacheAdapter = this.base.<K, V>createCache(cfg);
    return wrapFuture(cacheAdapter.thenApply(base -> new ThinClientCacheAdapter<>(base)));
  }

  @Override
  public <K, V> ClientCache<K, V> createCache(ClientCacheConfiguration cfg) throws ClientException {
    var cfg2 = IgniteClientAdapter. <K, V>convert(cfg);
    var cacheAdapter = this.base.<K, V>createCache(cfg2);
    return block(cacheAdapter.thenApply(base -> new ThinClientCacheAdapter<>(base)));
  }

  @Override
  public <K, V> IgniteClientFuture<ClientCache<K, V>> createCacheAsync(ClientCacheConfiguration cfg)
      throws ClientException {
    var cfg2 = IgniteClientAdapter.<K, V>convert(cfg);
    var cacheAdapter = this.base.<K, V>createCache(cfg2);
    return wrapFuture(cacheAdapter.thenApply(base -> new ThinClientCacheAdapter<>(base)));
  }

  @Override
  public Collection<String> cacheNames() throws ClientException {
    return block(this.base.cacheNames());
  }

  @Override
  public IgniteClientFuture<Collection<String>> cacheNamesAsync() throws ClientException {
    return wrapFuture(this.base.cacheNames());
  }

  @Override
  public void destroyCache(String name) throws ClientException {
    block(this.base.destroyCache(name));
  }

  @Override
  public IgniteClientFuture<Void> destroyCacheAsync(String name) throws ClientException {
    return wrapFuture(this.base.destroyCache(name));
  }

  @Override
  public void close() {
    try {
      // This close declares no checked exception, so failures are rethrown unchecked.
      this.base.close();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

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
  public ClientAtomicLong atomicLong(String name, ClientAtomicConfiguration cfg, long initVal,
      boolean create) {
    throw new UnsupportedOperationException();
  }

  @Override
  public <T> ClientIgniteSet<T> set(String name, @Nullable ClientCollectionConfiguration cfg) {
    throw new UnsupportedOperationException();
  }
}
