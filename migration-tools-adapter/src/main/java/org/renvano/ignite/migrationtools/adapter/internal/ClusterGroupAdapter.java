/*
 * A stateless Ignite 2 ClusterGroup that holds no fields and no node data, so one shared instance
 * can stand for the server group wherever a group is passed around. IgniteAdapter.compute(grp)
 * hands the group it receives to IgniteComputeAdapter. Narrowing, node queries and metrics all
 * throw UnsupportedOperationException, so such code fails at once.
 */
package org.renvano.ignite.migrationtools.adapter.internal;

import java.util.Collection;
import java.util.UUID;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteException;
import org.apache.ignite.cluster.ClusterGroup;
import org.apache.ignite.cluster.ClusterMetrics;
import org.apache.ignite.cluster.ClusterNode;
import org.apache.ignite.lang.IgnitePredicate;

/**
 * The cluster groups that the adapter knows. Only the group of all server nodes exists: forServers
 * returns FOR_SERVERS_INSTANCE, which IgniteComputeAdapter broadcasts to; every other member throws.
 */
public class ClusterGroupAdapter implements ClusterGroup {
    /**
     * With no state to differ, one instance serves every caller, and forServers returns this same
     * object, so forServers().forServers() is still this instance.
     */
    public static final ClusterGroupAdapter FOR_SERVERS_INSTANCE = new ClusterGroupAdapter();

    @Override
    public Ignite ignite() {
        // Code that needs the owning Ignite cannot reach it through this group.
        throw new UnsupportedOperationException();
    }

    @Override
    public ClusterGroup forNodes(Collection<? extends ClusterNode> nodes) {
        // The group keeps no node list to pick from, so narrowing to given nodes throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public ClusterGroup forNode(ClusterNode node, ClusterNode... nodes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClusterGroup forOthers(ClusterNode node, ClusterNode... nodes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClusterGroup forOthers(ClusterGroup prj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClusterGroup forNodeIds(Collection<UUID> ids) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClusterGroup forNodeId(UUID id, UUID... ids) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClusterGroup forPredicate(IgnitePredicate<ClusterNode> p) {
        // Filtering throws too, and predicate() below throws as well, so no group here is
        // described by a filter.
        throw new UnsupportedOperationException();
    }

    @Override
    public ClusterGroup forAttribute(String name, Object val) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClusterGroup forServers() {
        // Asking the server group for its servers gives back the same group, so chained calls stay
        // on it.
        return FOR_SERVERS_INSTANCE;
    }

    @Override
    public ClusterGroup forClients() {
        // Client nodes cannot be selected; only the server group is reachable.
        throw new UnsupportedOperationException();
    }

    @Override
    public ClusterGroup forCacheNodes(String cacheName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClusterGroup forDataNodes(String cacheName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClusterGroup forClientNodes(String cacheName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClusterGroup forRemotes() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClusterGroup forHost(ClusterNode node) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClusterGroup forHost(String host, String... hosts) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClusterGroup forDaemons() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClusterGroup forRandom() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClusterGroup forOldest() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClusterGroup forYoungest() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ClusterNode> nodes() {
        // Code that counts or walks the group's members fails here, since the group names the
        // servers without listing them.
        throw new UnsupportedOperationException();
    }

    @Override
    public ClusterNode node(UUID nid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClusterNode node() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> hostNames() {
        throw new UnsupportedOperationException();
    }

    @Override
    public IgnitePredicate<ClusterNode> predicate() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClusterMetrics metrics() throws IgniteException {
        // The thrown exception is UnsupportedOperationException, not the declared IgniteException,
        // so a caller catching only IgniteException will not catch it.
        throw new UnsupportedOperationException();
    }
}
