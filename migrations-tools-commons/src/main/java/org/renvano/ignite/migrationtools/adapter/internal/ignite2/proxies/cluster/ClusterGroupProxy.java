/*
 * Declares the node-selection API of Ignite 2's ClusterGroup as an interface of its own. Each
 * for... method returns another ClusterGroupProxy, so filters chain, for example
 * forServers().forOldest(). The read methods such as nodes, node and metrics then act on the
 * narrowed group. ignite() leads back to the owning IgniteProxy.
 */
package org.renvano.ignite.migrationtools.adapter.internal.ignite2.proxies.cluster;

import java.util.Collection;
import java.util.UUID;

import org.apache.ignite.IgniteException;
import org.apache.ignite.cluster.ClusterMetrics;
import org.apache.ignite.cluster.ClusterNode;
import org.apache.ignite.lang.IgnitePredicate;
import org.renvano.ignite.migrationtools.adapter.internal.ignite2.proxies.IgniteProxy;

/**
 * Proxy interface of {@link org.apache.ignite.cluster.ClusterGroup}.
 */
public interface ClusterGroupProxy {
    IgniteProxy ignite();

    ClusterGroupProxy forNodes(Collection<? extends ClusterNode> nodes);

    ClusterGroupProxy forNode(ClusterNode node, ClusterNode... nodes);

    /**
     * forOthers has two forms: this one excludes the listed nodes, and the one below excludes
     * every node of another proxy group.
     */
    ClusterGroupProxy forOthers(ClusterNode node, ClusterNode... nodes);

    ClusterGroupProxy forOthers(ClusterGroupProxy prj);

    ClusterGroupProxy forNodeIds(Collection<UUID> ids);

    ClusterGroupProxy forNodeId(UUID id, UUID... ids);

    ClusterGroupProxy forPredicate(IgnitePredicate<ClusterNode> p);

    ClusterGroupProxy forAttribute(String name, Object val);

    ClusterGroupProxy forServers();

    ClusterGroupProxy forClients();

    ClusterGroupProxy forCacheNodes(String cacheName);

    ClusterGroupProxy forDataNodes(String cacheName);

    ClusterGroupProxy forClientNodes(String cacheName);

    ClusterGroupProxy forRemotes();

    ClusterGroupProxy forHost(ClusterNode node);

    ClusterGroupProxy forHost(String host, String... hosts);

    ClusterGroupProxy forDaemons();

    ClusterGroupProxy forRandom();

    ClusterGroupProxy forOldest();

    ClusterGroupProxy forYoungest();

    Collection<ClusterNode> nodes();

    /**
     * Looks a node up by id within this group; the no-argument form below returns the group's
     * first node.
     */
    ClusterNode node(UUID nodeId);

    ClusterNode node();

    Collection<String> hostNames();

    IgnitePredicate<ClusterNode> predicate();

    ClusterMetrics metrics() throws IgniteException;
}
