/*
 * Adapts the Ignite 2 node API onto a ClientAdapter and the Ignite 3 compute and cluster APIs.
 * Cache calls go to the ClientAdapter, which returns futures. The block helper waits on each
 * future and turns failure or interruption into a CacheException. Every cache that comes back is
 * wrapped by wrapCache into a MappedKeyValueViewAdapterImpl. That wrapper gets the Ignite 3
 * compute API and the deployment units of a server-scoped compute adapter. Compute calls build a
 * fresh IgniteComputeAdapter over the injected APIs and the single cluster adapter this object
 * owns. Transactions return the injected transaction adapter unchanged.
 */
package org.renvano.ignite.migrationtools.adapter.internal;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.cache.CacheException;

import org.apache.ignite.DataRegionMetrics;
import org.apache.ignite.DataStorageMetrics;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteAtomicLong;
import org.apache.ignite.IgniteAtomicReference;
import org.apache.ignite.IgniteAtomicSequence;
import org.apache.ignite.IgniteAtomicStamped;
import org.apache.ignite.IgniteBinary;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteCluster;
import org.apache.ignite.IgniteCountDownLatch;
import org.apache.ignite.IgniteDataStreamer;
import org.apache.ignite.IgniteEncryption;
import org.apache.ignite.IgniteEvents;
import org.apache.ignite.IgniteException;
import org.apache.ignite.IgniteLock;
import org.apache.ignite.IgniteLogger;
import org.apache.ignite.IgniteMessaging;
import org.apache.ignite.IgniteQueue;
import org.apache.ignite.IgniteScheduler;
import org.apache.ignite.IgniteSemaphore;
import org.apache.ignite.IgniteServices;
import org.apache.ignite.IgniteSet;
import org.apache.ignite.IgniteSnapshot;
import org.apache.ignite.IgniteTransactions;
import org.apache.ignite.MemoryMetrics;
import org.apache.ignite.PersistenceMetrics;
import org.apache.ignite.cache.affinity.Affinity;
import org.apache.ignite.cluster.ClusterGroup;
import org.apache.ignite.configuration.AtomicConfiguration;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.configuration.CollectionConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.configuration.NearCacheConfiguration;
import org.apache.ignite.lang.IgniteProductVersion;
import org.apache.ignite.plugin.IgnitePlugin;
import org.apache.ignite.plugin.PluginNotFoundException;
import org.apache.ignite.spi.tracing.TracingConfigurationManager;
import org.apache.ignite3.compute.IgniteCompute;
import org.apache.ignite3.deployment.DeploymentUnit;
import org.renvano.ignite.migrationtools.adapter.internal.transactions.Ignite2TransactionAdapter;
import org.jetbrains.annotations.Nullable;

/**
 * Ignite 2 Ignite facade over a ClientAdapter. Only cache lifecycle, cache lookup, transactions,
 * compute, cluster and close are backed. Every other member throws UnsupportedOperationException,
 * so callers must avoid those members.
 */
public class IgniteAdapter implements Ignite {

  /**
   * Source of every cache operation and the object closed by close().
   */
  private final ClientAdapter base;
  private final Ignite2TransactionAdapter transactionAdapter;
  private final IgniteCompute computeApi;
  private final org.apache.ignite3.network.IgniteCluster clusterApi;
  /**
   * Maps a class to the deployment units it needs. It is handed unchanged to every compute adapter
   * this facade creates.
   */
  private final Function<Class<?>, List<DeploymentUnit>> deploymentUnitSelector;
  /**
   * Created with the facade and not taken from the constructor. compute() depends on its
   * forServers() group.
   */
  private final IgniteCluster cluster = new IgniteClusterAdapter();

  /**
   * The arguments are stored as given, without null checks, so a null argument only fails when the
   * member that uses it is first called.
   */
  public IgniteAdapter(ClientAdapter baseAdapter, Ignite2TransactionAdapter transactionAdapter, IgniteCompute computeApi,
      org.apache.ignite3.network.IgniteCluster clusterApi, Function<Class<?>, List<DeploymentUnit>> deploymentUnitSelector) {
    this.base = baseAdapter;
    this.transactionAdapter = transactionAdapter;
    this.computeApi = computeApi;
    this.clusterApi = clusterApi;
    this.deploymentUnitSelector = deploymentUnitSelector;
  }

  /**
   * Waits without a timeout. The CacheException wraps the ExecutionException itself, so the real
   * failure sits one cause deeper.
   */
  private static <T> T block(CompletableFuture<T> fut) throws CacheException {
    try {
      return fut.get();
    } catch (InterruptedException e) {
      // Restores the interrupt flag that get() cleared, so code further up can still see that the
      // thread was interrupted.
      Thread.currentThread().interrupt();
      throw new CacheException(e);
    } catch (ExecutionException e) {
      throw new CacheException(e);
    }
  }

  @Override
  public String name() {
    throw new UnsupportedOperationException();
  }

  @Override
  public IgniteLogger log() {
    throw new UnsupportedOperationException();
  }

  @Override
  public IgniteConfiguration configuration() {
    throw new UnsupportedOperationException();
  }

  @Override
  public IgniteCluster cluster() {
    // Returns the same adapter instance on every call.
    return this.cluster;
  }

  @Override
  public org.apache.ignite.IgniteCompute compute() {
    // With no group given, compute targets the server nodes of the cluster adapter.
    return compute(this.cluster.forServers());
  }

  @Override
  public org.apache.ignite.IgniteCompute compute(ClusterGroup grp) {
    // Builds a new adapter on every call and caches nothing. Each result is bound to the group
    // passed in.
    return new IgniteComputeAdapter(this.computeApi, this.clusterApi, grp, this.deploymentUnitSelector);
  }

  @Override
  public IgniteMessaging message() {
    throw new UnsupportedOperationException();
  }

  @Override
  public IgniteMessaging message(ClusterGroup grp) {
    throw new UnsupportedOperationException();
  }

  @Override
  public IgniteEvents events() {
    throw new UnsupportedOperationException();
  }

  @Override
  public IgniteEvents events(ClusterGroup grp) {
    throw new UnsupportedOperationException();
  }

  @Override
  public IgniteServices services() {
    throw new UnsupportedOperationException();
  }

  @Override
  public IgniteServices services(ClusterGroup grp) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ExecutorService executorService() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ExecutorService executorService(ClusterGroup grp) {
    throw new UnsupportedOperationException();
  }

  @Override
  public IgniteProductVersion version() {
    throw new UnsupportedOperationException();
  }

  @Override
  public IgniteScheduler scheduler() {
    throw new UnsupportedOperationException();
  }

  @Override
  public <K, V> IgniteCache<K, V> createCache(CacheConfiguration<K, V> cacheCfg) throws CacheException {
    // Blocks until the ClientAdapter finishes. If it yields a null cache, wrapCache passes null
    // through to the caller.
    return block(this.base.<K, V>createCache(cacheCfg).thenApply(this::wrapCache));
  }

  @Override
  public Collection<IgniteCache> createCaches(Collection<CacheConfiguration> cacheCfgs) throws CacheException {
    // The casts are needed because the interface uses raw IgniteCache and CacheConfiguration
    // types. collect forces the stream, so every create request is issued before any result is
    // awaited.
    List<CompletableFuture<IgniteCache>> futures = cacheCfgs.stream()
        .map(c -> (CompletableFuture<IgniteCache>) this.base.createCache(c).thenApply(cache -> wrapCache((CacheAdapter) cache)))
        .collect(Collectors.toList());

    // allOf completes only when every request is done. If any fails, the combined future fails and
    // the thenApply list step is skipped. The inner block calls never wait, because each future is
    // already complete, and the list keeps the order in which the configurations were iterated.
    CompletableFuture<List<IgniteCache>> whenFinished = CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
        .thenApply(r -> futures.stream().map(IgniteAdapter::block).collect(Collectors.toList()));

    // When one creation fails, this throws a CacheException. Caches already created by the other
    // requests are not removed.
    return IgniteAdapter.block(whenFinished);
  }

  @Override
  public <K, V> IgniteCache<K, V> createCache(String cacheName) throws CacheException {
    // A configuration that sets only the name, so every other setting keeps its CacheConfiguration
    // default.
    return createCache(new CacheConfiguration<>(cacheName));
  }

  @Override
  public <K, V> IgniteCache<K, V> getOrCreateCache(CacheConfiguration<K, V> cacheCfg) throws CacheException {
    // Same flow as createCache, but through getOrCreateCache on the ClientAdapter.
    return block(this.base.getOrCreateCache(cacheCfg).thenApply(this::wrapCache));
  }

  @Override
  public <K, V> IgniteCache<K, V> getOrCreateCache(String cacheName) throws CacheException {
    return getOrCreateCache(new CacheConfiguration<>(cacheName));
  }

  @Override
  public Collection<IgniteCache> getOrCreateCaches(Collection<CacheConfiguration> cacheCfgs) throws CacheException {
    // Same parallel pattern as createCaches: every request starts first, then all are awaited
    // together, and one failure fails the whole call.
    List<CompletableFuture<IgniteCache>> futures = cacheCfgs.stream()
        .map(c -> (CompletableFuture<IgniteCache>) this.base.getOrCreateCache(c).thenApply(cache -> wrapCache((CacheAdapter) cache)))
        .collect(Collectors.toList());

    CompletableFuture<List<IgniteCache>> whenFinished = CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
        .thenApply(r -> futures.stream().map(IgniteAdapter::block).collect(Collectors.toList()));

    return IgniteAdapter.block(whenFinished);
  }

  @Override
  public <K, V> void addCacheConfiguration(CacheConfiguration<K, V> cacheCfg) throws CacheException {
    throw new UnsupportedOperationException();
  }

  @Override
  public <K, V> IgniteCache<K, V> createCache(CacheConfiguration<K, V> cacheCfg, NearCacheConfiguration<K, V> nearCfg) throws CacheException {
    throw new UnsupportedOperationException();
  }

  @Override
  public <K, V> IgniteCache<K, V> getOrCreateCache(CacheConfiguration<K, V> cacheCfg, NearCacheConfiguration<K, V> nearCfg) throws CacheException {
    throw new UnsupportedOperationException();
  }

  @Override
  public <K, V> IgniteCache<K, V> createNearCache(String cacheName, NearCacheConfiguration<K, V> nearCfg) throws CacheException {
    throw new UnsupportedOperationException();
  }

  @Override
  public <K, V> IgniteCache<K, V> getOrCreateNearCache(String cacheName, NearCacheConfiguration<K, V> nearCfg) throws CacheException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void destroyCache(String cacheName) throws CacheException {
    // Blocks until the drop finishes. Any failure comes out as a CacheException.
    block(this.base.destroyCache(cacheName));
  }

  @Override
  public void destroyCaches(Collection<String> cacheNames) throws CacheException {
    // Checked before any destroy request is issued, so a null name fails the call without dropping
    // any cache.
    if (cacheNames.stream().anyMatch(Objects::isNull)) {
      throw new IllegalArgumentException("cacheNames must not contain NULL elements.");
    }

    // Every destroy starts right away. An empty collection gives allOf no futures, so the call
    // returns at once.
    var futures = cacheNames.stream()
        .map(this.base::destroyCache)
        .collect(Collectors.toList());

    // Waits for all drops. If one fails, the others may still have dropped their caches before the
    // CacheException reaches the caller.
    block(CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)));
  }

  @Override
  public <K, V> IgniteCache<K, V> cache(String name) throws CacheException {
    // Does not block, because the ClientAdapter returns the cache adapter directly. A missing
    // cache reaches the caller as null through wrapCache.
    return this.wrapCache(this.base.<K, V>cache(name));
  }

  @Override
  public Collection<String> cacheNames() {
    // Blocks on the ClientAdapter's name listing.
    return block(this.base.cacheNames());
  }

  @Override
  public IgniteTransactions transactions() {
    // Every call returns the same injected adapter.
    return transactionAdapter;
  }

  @Override
  public <K, V> IgniteDataStreamer<K, V> dataStreamer(String cacheName) throws IllegalStateException {
    throw new UnsupportedOperationException();
  }

  @Override
  public IgniteAtomicSequence atomicSequence(String name, long initVal, boolean create) throws IgniteException {
    throw new UnsupportedOperationException();
  }

  @Override
  public IgniteAtomicSequence atomicSequence(String name, AtomicConfiguration cfg, long initVal,
      boolean create) throws IgniteException {
    throw new UnsupportedOperationException();
  }

  @Override
  public IgniteAtomicLong atomicLong(String name, long initVal, boolean create) throws IgniteException {
    throw new UnsupportedOperationException();
  }

  @Override
  public IgniteAtomicLong atomicLong(String name, AtomicConfiguration cfg, long initVal,
      boolean create) throws IgniteException {
    throw new UnsupportedOperationException();
  }

  @Override
  public <T> IgniteAtomicReference<T> atomicReference(String name, @Nullable T initVal, boolean create)
      throws IgniteException {
    throw new UnsupportedOperationException();
  }

  @Override
  public <T> IgniteAtomicReference<T> atomicReference(String name, AtomicConfiguration cfg,
      @Nullable T initVal, boolean create) throws IgniteException {
    throw new UnsupportedOperationException();
  }

  @Override
  public <T, S> IgniteAtomicStamped<T, S> atomicStamped(String name, @Nullable T initVal,
      @Nullable S initStamp, boolean create) throws IgniteException {
    throw new UnsupportedOperationException();
  }

  @Override
  public <T, S> IgniteAtomicStamped<T, S> atomicStamped(String name, AtomicConfiguration cfg,
      @Nullable T initVal, @Nullable S initStamp, boolean create)
      throws IgniteException {
    throw new UnsupportedOperationException();
  }

  @Override
  public IgniteCountDownLatch countDownLatch(String name, int cnt, boolean autoDel, boolean create)
      throws IgniteException {
    throw new UnsupportedOperationException();
  }

  @Override
  public IgniteSemaphore semaphore(String name, int cnt, boolean failoverSafe, boolean create) throws IgniteException {
    throw new UnsupportedOperationException();
  }

  @Override
  public IgniteLock reentrantLock(String name, boolean failoverSafe, boolean fair, boolean create)
      throws IgniteException {
    throw new UnsupportedOperationException();
  }

  @Override
  public <T> IgniteQueue<T> queue(String name, int cap, @Nullable CollectionConfiguration cfg) throws IgniteException {
    throw new UnsupportedOperationException();
  }

  @Override
  public <T> IgniteSet<T> set(String name, @Nullable CollectionConfiguration cfg) throws IgniteException {
    throw new UnsupportedOperationException();
  }

  @Override
  public <T extends IgnitePlugin> T plugin(String name) throws PluginNotFoundException {
    throw new UnsupportedOperationException();
  }

  @Override
  public IgniteBinary binary() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void close() throws IgniteException {
    try {
      // Any exception from the ClientAdapter, checked or unchecked, is rethrown wrapped in
      // IgniteException.
      this.base.close();
    } catch (Exception e) {
      throw new IgniteException(e);
    }
  }

  @Override
  public <K> Affinity<K> affinity(String cacheName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean active() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void active(boolean active) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void resetLostPartitions(Collection<String> cacheNames) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Collection<MemoryMetrics> memoryMetrics() {
    throw new UnsupportedOperationException();
  }

  @Nullable
  @Override
  public MemoryMetrics memoryMetrics(String memPlcName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public PersistenceMetrics persistentStoreMetrics() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Collection<DataRegionMetrics> dataRegionMetrics() {
    throw new UnsupportedOperationException();
  }

  @Nullable
  @Override
  public DataRegionMetrics dataRegionMetrics(String memPlcName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public DataStorageMetrics dataStorageMetrics() {
    throw new UnsupportedOperationException();
  }

  @Override
  public IgniteEncryption encryption() {
    throw new UnsupportedOperationException();
  }

  @Override
  public TracingConfigurationManager tracingConfiguration() {
    throw new UnsupportedOperationException();
  }

  @Override
  public IgniteSnapshot snapshot() {
    throw new UnsupportedOperationException();
  }

  /**
   * Returns null for null input, which is how a missing cache stays null for the caller. Each wrap
   * builds a server-scoped compute adapter only to borrow its deploymentUnits method as the
   * supplier.
   */
  private <K, V> IgniteCache<K, V> wrapCache(@Nullable CacheAdapter<K, V> cacheAdapter) {
    if (cacheAdapter == null) {
      return null;
    }
    // This cast holds because compute() always ends in compute(grp), which always builds an
    // IgniteComputeAdapter.
    IgniteComputeAdapter serversCompute = (IgniteComputeAdapter) compute();
    return new MappedKeyValueViewAdapterImpl<>(cacheAdapter, this.computeApi, serversCompute::deploymentUnits);
  }
}
