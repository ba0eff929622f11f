/*
 * Implements IgniteCluster on top of ClusterGroupDelegate by handing every cluster-wide call to an
 * IgniteClusterProxy. The same proxy is passed to the superclass constructor for the group
 * operations and also kept in a typed field for the cluster-only methods, so both layers always
 * act on one object. Only two methods wrap their results: forLocal returns a new
 * ClusterGroupDelegate and withAsync returns a new IgniteClusterDelegate. Every other result,
 * futures included, is returned exactly as the proxy gives it, and no cluster state is cached
 * here.
 */
package org.renvano.ignite.migrationtools.adapter.internal.ignite2.proxies;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;

import org.apache.ignite.IgniteCheckedException;
import org.apache.ignite.IgniteCluster;
import org.apache.ignite.IgniteException;
import org.apache.ignite.ShutdownPolicy;
import org.apache.ignite.cluster.BaselineNode;
import org.apache.ignite.cluster.ClusterGroup;
import org.apache.ignite.cluster.ClusterNode;
import org.apache.ignite.cluster.ClusterStartNodeResult;
import org.apache.ignite.cluster.ClusterState;
import org.apache.ignite.internal.processors.cluster.baseline.autoadjust.BaselineAutoAdjustStatus;
import org.apache.ignite.lang.IgniteFuture;

public class IgniteClusterDelegate extends ClusterGroupDelegate implements IgniteCluster {

    /**
     * The same object given to super, typed as IgniteClusterProxy so the cluster-only methods
     * below can call it directly.
     */
    private final IgniteClusterProxy igniteClusterTarget;

    /**
     * Package-private, so only code in this package can build the delegate; super and the field
     * get one shared target.
     */
    IgniteClusterDelegate(IgniteClusterProxy target) {
        super(target);
        this.igniteClusterTarget = target;
    }

    @Override
    public ClusterNode localNode() {
        // Node objects are returned unwrapped.
        return igniteClusterTarget.localNode();
    }

    @Override
    public ClusterGroup forLocal() {
        // The interface returns a plain ClusterGroup here, so the group delegate is enough; each
        // call creates a fresh wrapper.
        return new ClusterGroupDelegate(igniteClusterTarget.forLocal());
    }

    @Override
    public <K, V> ConcurrentMap<K, V> nodeLocalMap() {
        return igniteClusterTarget.nodeLocalMap();
    }

    @Override
    public boolean pingNode(UUID nodeId) {
        return igniteClusterTarget.pingNode(nodeId);
    }

    @Override
    public long topologyVersion() {
        return igniteClusterTarget.topologyVersion();
    }

    @Override
    public Collection<ClusterNode> topology(long topVer) throws UnsupportedOperationException {
        // An UnsupportedOperationException declared by the signature propagates from the target
        // unchanged.
        return igniteClusterTarget.topology(topVer);
    }

    @Override
    public Collection<ClusterStartNodeResult> startNodes(File file, boolean restart, int timeout, int maxConn) throws IgniteException {
        // Timeout and connection limits are passed through without validation; any range checks
        // happen in the target.
        return igniteClusterTarget.startNodes(file, restart, timeout, maxConn);
    }

    @Override
    public Collection<ClusterStartNodeResult> startNodes(Collection<Map<String, Object>> hosts, Map<String, Object> dflts, boolean restart, int timeout, int maxConn) throws IgniteException {
        return igniteClusterTarget.startNodes(hosts, dflts, restart, timeout, maxConn);
    }

    @Override
    public IgniteFuture<Collection<ClusterStartNodeResult>> startNodesAsync(File file, boolean restart, int timeout,
        int maxConn) throws IgniteException {
        // Async start futures are the target's own IgniteFuture objects, not wrapped like the
        // withAsync result.
        return igniteClusterTarget.startNodesAsync(file, restart, timeout, maxConn);
    }

    @Override
    public IgniteFuture<Collection<ClusterStartNodeResult>> startNodesAsync(Collection<Map<String, Object>> hosts,
        Map<String, Object> dflts, boolean restart, int timeout, int maxConn) throws IgniteException {
        return igniteClusterTarget.startNodesAsync(hosts, dflts, restart, timeout, maxConn);
    }

    @Override
    public void stopNodes() throws IgniteException {
        // The no-argument and id-collection forms each map to the target overload with the same
        // parameters.
        igniteClusterTarget.stopNodes();
    }

    @Override
    public void stopNodes(Collection<UUID> ids) throws IgniteException {
        igniteClusterTarget.stopNodes(ids);
    }

    @Override
    public void restartNodes() throws IgniteException {
        igniteClusterTarget.restartNodes();
    }

    @Override
    public void restartNodes(Collection<UUID> ids) throws IgniteException {
        igniteClusterTarget.restartNodes(ids);
    }

    @Override
    public void resetMetrics() {
        igniteClusterTarget.resetMetrics();
    }

    @Override
    public void enableStatistics(Collection<String> caches, boolean enabled) {
        // Cache names and the flag go straight to the target.
        igniteClusterTarget.enableStatistics(caches, enabled);
    }

    @Override
    public void clearStatistics(Collection<String> caches) {
        igniteClusterTarget.clearStatistics(caches);
    }

    @Override
    public void setTxTimeoutOnPartitionMapExchange(long timeout) {
        igniteClusterTarget.setTxTimeoutOnPartitionMapExchange(timeout);
    }

    @Override
    public IgniteFuture<?> clientReconnectFuture() {
        // The reconnect future comes from the target as is.
        return igniteClusterTarget.clientReconnectFuture();
    }

    @Override
    public boolean active() {
        return igniteClusterTarget.active();
    }

    @Override
    public void active(boolean active) {
        // Nothing is stored locally, so a later active() or state() call reads the target again
        // and reflects this change.
        igniteClusterTarget.active(active);
    }

    @Override
    public ClusterState state() {
        return igniteClusterTarget.state();
    }

    @Override
    public void state(ClusterState state) throws IgniteException {
        igniteClusterTarget.state(state);
    }

    @Override
    public Collection<BaselineNode> currentBaselineTopology() {
        return igniteClusterTarget.currentBaselineTopology();
    }

    @Override
    public void setBaselineTopology(Collection<? extends BaselineNode> baselineTop) {
        // Both baseline overloads forward to the matching target overload: one takes explicit
        // nodes, the other a topology version.
        igniteClusterTarget.setBaselineTopology(baselineTop);
    }

    @Override
    public void setBaselineTopology(long topVer) {
        igniteClusterTarget.setBaselineTopology(topVer);
    }

    @Override
    public IgniteCluster withAsync() {
        // Wrapping keeps callers on this adapter; isAsync and future on the returned delegate then
        // query the new proxy from the target, not this one.
        return new IgniteClusterDelegate(igniteClusterTarget.withAsync());
    }

    @Override
    public boolean isAsync() {
        return igniteClusterTarget.isAsync();
    }

    @Override
    public <R> IgniteFuture<R> future() {
        // Returns the target's pending future, which pairs with a prior call on a withAsync
        // instance.
        return igniteClusterTarget.future();
    }

    @Override
    public boolean disableWal(String cacheName) throws IgniteException {
        // The WAL toggle results are the target's boolean answers, returned unchanged.
        return igniteClusterTarget.disableWal(cacheName);
    }

    @Override
    public boolean enableWal(String cacheName) throws IgniteException {
        return igniteClusterTarget.enableWal(cacheName);
    }

    @Override
    public boolean isWalEnabled(String cacheName) {
        return igniteClusterTarget.isWalEnabled(cacheName);
    }

    @Override
    public void checkpoint() throws IgniteException {
        igniteClusterTarget.checkpoint();
    }

    @Override
    public UUID id() {
        // The id and tag getters and setters write straight to the target without local caching.
        return igniteClusterTarget.id();
    }

    @Override
    public void id(UUID id) {
        igniteClusterTarget.id(id);
    }

    @Override
    public String tag() {
        return igniteClusterTarget.tag();
    }

    @Override
    public void tag(String tag) throws IgniteCheckedException {
        // The checked IgniteCheckedException from the target is declared and propagated, not
        // wrapped.
        igniteClusterTarget.tag(tag);
    }

    @Override
    public boolean isBaselineAutoAdjustEnabled() {
        // The baseline auto-adjust flag, timeout and status are all read from or written to the
        // target on each call.
        return igniteClusterTarget.isBaselineAutoAdjustEnabled();
    }

    @Override
    public void baselineAutoAdjustEnabled(boolean enabled) throws IgniteException {
        igniteClusterTarget.baselineAutoAdjustEnabled(enabled);
    }

    @Override
    public long baselineAutoAdjustTimeout() {
        return igniteClusterTarget.baselineAutoAdjustTimeout();
    }

    @Override
    public void baselineAutoAdjustTimeout(long timeout) throws IgniteException {
        igniteClusterTarget.baselineAutoAdjustTimeout(timeout);
    }

    @Override
    public BaselineAutoAdjustStatus baselineAutoAdjustStatus() {
        return igniteClusterTarget.baselineAutoAdjustStatus();
    }

    @Override
    public ShutdownPolicy shutdownPolicy() {
        // The shutdown policy getter and setter forward directly, so the target decides what the
        // default is.
        return igniteClusterTarget.shutdownPolicy();
    }

    @Override
    public void shutdownPolicy(ShutdownPolicy policy) {
        igniteClusterTarget.shutdownPolicy(policy);
    }
}
