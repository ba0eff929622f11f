/*
 * Supplies an IgniteCluster that refuses its cluster-wide operations and forwards its
 * node-selection and node-query calls to one shared ClusterGroupAdapter. Every method under the
 * cluster-specific heading throws UnsupportedOperationException without reading its arguments, so
 * call order and state do not matter for them. The delegated methods keep no state of their own.
 * Each passes its arguments straight through to the static adapter and returns the adapter's
 * result unchanged, so their behaviour, including how they treat null or empty input, is whatever
 * that adapter does.
 */
package org.renvano.ignite.migrationtools.adapter.internal;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCheckedException;
import org.apache.ignite.IgniteCluster;
import org.apache.ignite.IgniteException;
import org.apache.ignite.ShutdownPolicy;
import org.apache.ignite.cluster.BaselineNode;
import org.apache.ignite.cluster.ClusterGroup;
import org.apache.ignite.cluster.ClusterMetrics;
import org.apache.ignite.cluster.ClusterNode;
import org.apache.ignite.cluster.ClusterStartNodeResult;
import org.apache.ignite.cluster.ClusterState;
import org.apache.ignite.internal.processors.cluster.baseline.autoadjust.BaselineAutoAdjustStatus;
import org.apache.ignite.lang.IgniteFuture;
import org.apache.ignite.lang.IgnitePredicate;

/**
 * Instances carry no fields, so any two instances behave the same; the only shared piece is the
 * static adapter below.
 */
public class IgniteClusterAdapter implements IgniteCluster {

    /**
     * Built once when the class is initialised and shared by every IgniteClusterAdapter instance,
     * so whatever the adapter does or keeps is seen by all of them alike; each delegated method
     * below routes through this one object.
     */
    private static final ClusterGroup CLUSTER_GROUP_ADAPTER = new ClusterGroupAdapter();

    // IgniteCluster Specific Methods

    @Override
    public ClusterNode localNode() {
        // Throws before any node lookup happens, so callers cannot use the local node, its group
        // or the node-local map below as a starting point.
        throw new UnsupportedOperationException();
    }

    @Override
    public ClusterGroup forLocal() {
        throw new UnsupportedOperationException();
    }

    @Override
    public <K, V> ConcurrentMap<K, V> nodeLocalMap() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean pingNode(UUID uuid) {
        // The UUID is never inspected, so a null, unknown or duplicate id all lead to the same
        // exception rather than a false result.
        throw new UnsupportedOperationException();
    }

    @Override
    public long topologyVersion() {
        // No topology version is reported, so callers have no value from here to pass to
        // topology(long) below.
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ClusterNode> topology(long version) throws UnsupportedOperationException {
        // The throws clause only documents the unchecked exception; the version argument is
        // ignored whatever its value.
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ClusterStartNodeResult> startNodes(File file, boolean restart, int nodeCount, int threads) throws IgniteException {
        // Although the signature names IgniteException, the thrown UnsupportedOperationException
        // is not a subtype of it, so a caller that only catches IgniteException will see it
        // propagate; the same holds for the other start, stop and restart overloads.
        throw new UnsupportedOperationException();
    }

    @Override
    public IgniteFuture<Collection<ClusterStartNodeResult>> startNodesAsync(File file, boolean restart, int nodeCount, int threads) throws IgniteException {
        // The async form throws at once instead of returning a future, so callers get no
        // IgniteFuture to wait on or cancel.
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ClusterStartNodeResult> startNodes(Collection<Map<String, Object>> nodeConfigs, Map<String, Object> defaults, boolean restart, int nodeCount, int threads) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public IgniteFuture<Collection<ClusterStartNodeResult>> startNodesAsync(Collection<Map<String, Object>> nodeConfigs, Map<String, Object> defaults, boolean restart, int nodeCount, int threads) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stopNodes() throws IgniteException {
        // Stopping or restarting nodes, with or without an id list, fails the same way; an empty
        // or null collection makes no difference.
        throw new UnsupportedOperationException();
    }

    @Override
    public void stopNodes(Collection<UUID> nodeIds) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void restartNodes() throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void restartNodes(Collection<UUID> nodeIds) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void resetMetrics() {
        // Metrics cannot be reset here, although metrics() at the end of the class still returns
        // whatever the shared adapter reports.
        throw new UnsupportedOperationException();
    }

    @Override
    public void enableStatistics(Collection<String> cacheNames, boolean enabled) {
        // Cache names are not checked, so unknown names do not produce a separate error.
        throw new UnsupportedOperationException();
    }

    @Override
    public void clearStatistics(Collection<String> cacheNames) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setTxTimeoutOnPartitionMapExchange(long timeout) {
        // Any timeout value, including zero or negative, ends in the same exception.
        throw new UnsupportedOperationException();
    }

    @Override
    public IgniteFuture<?> clientReconnectFuture() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean active() {
        // Neither the boolean active methods nor the ClusterState methods below report or change
        // state, so callers cannot tell through this object whether the cluster is active.
        throw new UnsupportedOperationException();
    }

    @Override
    public void active(boolean active) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClusterState state() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void state(ClusterState newState) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<BaselineNode> currentBaselineTopology() {
        // Baseline topology can be neither read nor set, whether by node collection or by topology
        // version.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setBaselineTopology(Collection<? extends BaselineNode> baselineTop) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setBaselineTopology(long topVer) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IgniteCluster withAsync() {
        // The legacy asynchronous mode is refused at its entry point, so isAsync and future below
        // throw as well rather than report a pending operation.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isAsync() {
        throw new UnsupportedOperationException();
    }

    @Override
    public <R> IgniteFuture<R> future() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean disableWal(String cacheName) throws IgniteException {
        // Enabling, disabling and querying the write-ahead log fail for any cache name, null
        // included, rather than returning false.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean enableWal(String cacheName) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isWalEnabled(String cacheName) {
        throw new UnsupportedOperationException();
    }

    public void checkpoint() throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public UUID id() {
        throw new UnsupportedOperationException();
    }

    public void id(UUID id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String tag() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void tag(String tag) throws IgniteCheckedException {
        // Callers must still handle the declared IgniteCheckedException, but the only exception
        // that actually leaves this method is the unchecked UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isBaselineAutoAdjustEnabled() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void baselineAutoAdjustEnabled(boolean baselineAutoAdjustEnabled) throws IgniteException {
        // Baseline auto-adjust settings, its timeout and its status are all refused, whatever
        // enabled flag or timeout is passed.
        throw new UnsupportedOperationException();
    }

    @Override
    public long baselineAutoAdjustTimeout() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void baselineAutoAdjustTimeout(long baselineAutoAdjustTimeout) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public BaselineAutoAdjustStatus baselineAutoAdjustStatus() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ShutdownPolicy shutdownPolicy() {
        // Shutdown policy can be neither read nor changed, so no policy is reported to callers.
        throw new UnsupportedOperationException();
    }

    @Override
    public void shutdownPolicy(ShutdownPolicy shutdownPolicy) {
        throw new UnsupportedOperationException();
    }

    // Delegated Methods

    @Override public Ignite ignite() {
        // From here on each method forwards its arguments unchanged to the shared adapter and
        // returns its result without wrapping, so this class adds no checks of its own.
        return CLUSTER_GROUP_ADAPTER.ignite();
    }

    @Override public ClusterGroup forNodes(Collection<? extends ClusterNode> nodes) {
        // Whatever ClusterGroup the adapter returns goes back directly and is not wrapped in this
        // class.
        return CLUSTER_GROUP_ADAPTER.forNodes(nodes);
    }

    @Override public ClusterGroup forNode(ClusterNode node, ClusterNode... nodes) {
        // The varargs array is handed over as received, so a null or empty extra list is treated
        // however the adapter treats it.
        return CLUSTER_GROUP_ADAPTER.forNode(node, nodes);
    }

    @Override public ClusterGroup forOthers(ClusterNode node, ClusterNode... nodes) {
        return CLUSTER_GROUP_ADAPTER.forOthers(node, nodes);
    }

    @Override public ClusterGroup forOthers(ClusterGroup prj) {
        return CLUSTER_GROUP_ADAPTER.forOthers(prj);
    }

    @Override public ClusterGroup forNodeIds(Collection<UUID> ids) {
        return CLUSTER_GROUP_ADAPTER.forNodeIds(ids);
    }

    @Override public ClusterGroup forNodeId(UUID id, UUID... ids) {
        return CLUSTER_GROUP_ADAPTER.forNodeId(id, ids);
    }

    @Override public ClusterGroup forPredicate(IgnitePredicate<ClusterNode> p) {
        // The predicate object itself is passed on; no copy or null check happens here.
        return CLUSTER_GROUP_ADAPTER.forPredicate(p);
    }

    @Override public ClusterGroup forAttribute(String name, Object val) {
        return CLUSTER_GROUP_ADAPTER.forAttribute(name, val);
    }

    @Override public ClusterGroup forServers() {
        return CLUSTER_GROUP_ADAPTER.forServers();
    }

    @Override public ClusterGroup forClients() {
        return CLUSTER_GROUP_ADAPTER.forClients();
    }

    @Override public ClusterGroup forCacheNodes(String cacheName) {
        return CLUSTER_GROUP_ADAPTER.forCacheNodes(cacheName);
    }

    @Override public ClusterGroup forDataNodes(String cacheName) {
        return CLUSTER_GROUP_ADAPTER.forDataNodes(cacheName);
    }

    @Override public ClusterGroup forClientNodes(String cacheName) {
        return CLUSTER_GROUP_ADAPTER.forClientNodes(cacheName);
    }

    @Override public ClusterGroup forRemotes() {
        return CLUSTER_GROUP_ADAPTER.forRemotes();
    }

    @Override public ClusterGroup forHost(ClusterNode node) {
        return CLUSTER_GROUP_ADAPTER.forHost(node);
    }

    @Override public ClusterGroup forHost(String host, String... hosts) {
        return CLUSTER_GROUP_ADAPTER.forHost(host, hosts);
    }

    @Override public ClusterGroup forDaemons() {
        return CLUSTER_GROUP_ADAPTER.forDaemons();
    }

    @Override public ClusterGroup forRandom() {
        return CLUSTER_GROUP_ADAPTER.forRandom();
    }

    @Override public ClusterGroup forOldest() {
        return CLUSTER_GROUP_ADAPTER.forOldest();
    }

    @Override public ClusterGroup forYoungest() {
        return CLUSTER_GROUP_ADAPTER.forYoungest();
    }

    @Override public Collection<ClusterNode> nodes() {
        // Node queries also go through the shared adapter, so every instance of this class returns
        // what that single adapter returns.
        return CLUSTER_GROUP_ADAPTER.nodes();
    }

    @Override public ClusterNode node(UUID nodeId) {
        return CLUSTER_GROUP_ADAPTER.node(nodeId);
    }

    @Override public ClusterNode node() {
        return CLUSTER_GROUP_ADAPTER.node();
    }

    @Override public Collection<String> hostNames() {
        return CLUSTER_GROUP_ADAPTER.hostNames();
    }

    @Override public IgnitePredicate<ClusterNode> predicate() {
        return CLUSTER_GROUP_ADAPTER.predicate();
    }

    @Override public ClusterMetrics metrics() throws IgniteException {
        // Declares IgniteException because the interface method does; any such exception comes
        // from the adapter, not from this method.
        return CLUSTER_GROUP_ADAPTER.metrics();
    }

}
