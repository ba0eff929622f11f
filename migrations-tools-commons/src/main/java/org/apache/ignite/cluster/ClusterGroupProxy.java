package org.apache.ignite.cluster;

import java.util.Collection;
import java.util.UUID;

import org.apache.ignite.IgniteException;
import org.apache.ignite.IgniteProxy;
import org.apache.ignite.lang.IgnitePredicate;

/**
 * Proxy view over a group of cluster nodes. Each for* method creates a new projection from this
 * one rather than changing it.
 */
public interface ClusterGroupProxy {

    /**
     * Gets the Ignite proxy this projection is associated with.
     */
    IgniteProxy ignite();

    /**
     * Creates new {@code projection} from subset of nodes in this projection.
     *
     * @param nodes Collection of nodes.
     * @return Grid projection for subset of nodes represented by given {@code 'nodes'} collection.
     */
    ClusterGroupProxy forNodes(Collection<? extends ClusterNode> nodes);

    /**
     * Creates new {@code projection} with given node included.
     *
     * @param node Node to include.
     * @param nodes Optional additional nodes to include.
     * @return Grid projection for subset of nodes in this projection plus given node.
     */
    ClusterGroupProxy forNode(ClusterNode node, ClusterNode... nodes);

    /**
     * Creates new {@code projection} excluding given nodes.
     *
     * @param node Node to exclude.
     * @param nodes Optional additional nodes to exclude.
     * @return Grid projection for subset of nodes in this projection without given node.
     */
    ClusterGroupProxy forOthers(ClusterNode node, ClusterNode... nodes);

    /**
     * Creates new {@code projection} excluding given nodes.
     *
     * @param prj Projection to exclude.
     * @return Grid projection for subset of nodes in this projection without nodes from given projection.
     */
    ClusterGroupProxy forOthers(ClusterGroupProxy prj);

    /**
     * Creates new {@code projection} from subset of nodes in this projection.
     *
     * @param ids Collection of node ID's to include.
     * @return Projection with subset of nodes in this projection.
     */
    ClusterGroupProxy forNodeIds(Collection<UUID> ids);

    /**
     * Creates new {@code projection} from subset of nodes in this projection.
     *
     * @param id Node ID to include.
     * @param ids Optional additional IDs of nodes to include.
     * @return Projection with subset of nodes in this projection.
     */
    ClusterGroupProxy forNodeId(UUID id, UUID... ids);

    /**
     * Creates new {@code projection} from subset of nodes in this projection that pass the
     * given predicate filter.
     *
     * @param p Predicate filter for subset of nodes to calculate in this projection.
     * @return Grid projection from subset of nodes in this projection that pass the
     *      given predicate filter.
     */
    ClusterGroupProxy forPredicate(IgnitePredicate<ClusterNode> p);

    /**
     * Creates new {@code projection} for nodes defined with specified user attribute.
     * <p>
     * Note that all the given attributes must be set on the node for it be included
     * into resulting projection.
     *
     * @param name Name of the attribute.
     * @param val Optional attribute value to match.
     * @return Projection with only nodes that have given attribute defined. If attribute has
     * non-{@code null} value defined - then both name and value of the attribute must match.
     */
    ClusterGroupProxy forAttribute(String name, final Object val);

    /**
     * Creates new projection only for nodes with server runtime. Projection includes only server nodes
     * from this projection.
     *
     * @return Projection for nodes with server runtime .
     */
    ClusterGroupProxy forServers();

    /**
     * Creates new projection only for nodes with client runtime. Projection includes only client nodes from
     * this projection.
     *
     * @return Projection for nodes with client runtime .
     */
    ClusterGroupProxy forClients();

    /**
     * Creates new projection only for nodes with specified cache.
     *
     * @param cacheName Cache name to include nodes with this cache.
     * @return Projection of nodes with cache with specified cache name.
     */
    ClusterGroupProxy forCacheNodes(String cacheName);

    /**
     * Creates new projection only for data nodes with specified cache.
     *
     * @param cacheName Cache name to include nodes with this cache.
     * @return Projection of data nodes with cache with specified cache name.
     */
    ClusterGroupProxy forDataNodes(String cacheName);

    /**
     * Creates new projection only for client nodes with specified cache.
     *
     * @param cacheName Cache name to include nodes with this cache.
     * @return Projection of client nodes with cache with specified cache name.
     */
    ClusterGroupProxy forClientNodes(String cacheName);

    /**
     * Creates new {@code projection} with remote nodes only.
     *
     * @return Projection for remote nodes.
     */
    ClusterGroupProxy forRemotes();

    /**
     * Gets projection that only includes nodes on the same host as specified node.
     *
     * @param node Node to get host from.
     * @return Projection for nodes on the same host as specified node.
     */
    ClusterGroupProxy forHost(ClusterNode node);

    /**
     * Creates new projection for nodes on the given host or any of the optional extra hosts; at
     * least one host name is required.
     */
    ClusterGroupProxy forHost(String host, String... hosts);

    /**
     * Creates new {@code projection} with daemon nodes only.
     *
     * @return Projection for daemon nodes.
     */
    ClusterGroupProxy forDaemons();

    /**
     * Creates new {@code projection} with random node.
     *
     * @return Projection with random node.
     */
    ClusterGroupProxy forRandom();

    /**
     * Creates new projection holding the oldest node of this projection.
     */
    ClusterGroupProxy forOldest();

    /**
     * Creates new projection holding the youngest node of this projection.
     */
    ClusterGroupProxy forYoungest();

    /**
     * Gets all nodes in this projection; the collection can be empty.
     */
    Collection<ClusterNode> nodes();

    /**
     * Gets node for given ID or {@code null} is such node does not exist in this grid projection.
     *
     * @param id Node ID.
     * @return Node with given ID from this projection or {@code null} if such node does not exist in this
     *         projection.
     */
    ClusterNode node(UUID id);

    /**
     * Gets a single node from this projection, unlike node(UUID), which looks a node up by ID.
     */
    ClusterNode node();

    /**
     * Gets host names of the nodes in this projection.
     */
    Collection<String> hostNames();

    /**
     * Gets the predicate that decides which nodes belong to this projection.
     */
    IgnitePredicate<ClusterNode> predicate();

    /**
     * Gets metrics for this projection; failures surface as the unchecked IgniteException.
     */
    ClusterMetrics metrics() throws IgniteException;

}
