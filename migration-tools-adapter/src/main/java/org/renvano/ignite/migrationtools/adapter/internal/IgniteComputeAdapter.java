/*
 * Exposes an Ignite 3 compute client through the Ignite 2 IgniteCompute interface. Only the
 * broadcast family does work. Each of the three broadcastAsync methods checks that the adapter was
 * built for the servers-only cluster group and targets every node the cluster API lists. It builds
 * a job descriptor naming a fixed job, marshallers and deployment units, then submits the user
 * object as the job argument; the three synchronous broadcasts block on these. Deployment units
 * come from a classpath resource parsed into a static list shared by every instance, with the
 * caller's selector output appended. Every other interface method throws
 * UnsupportedOperationException.
 */
package org.renvano.ignite.migrationtools.adapter.internal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.apache.commons.lang3.concurrent.ConcurrentException;
import org.apache.commons.lang3.concurrent.LazyInitializer;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.IgniteException;
import org.apache.ignite.cluster.ClusterGroup;
import org.apache.ignite.compute.ComputeTask;
import org.apache.ignite.compute.ComputeTaskFuture;
import org.apache.ignite.lang.IgniteCallable;
import org.apache.ignite.lang.IgniteClosure;
import org.apache.ignite.lang.IgniteFuture;
import org.apache.ignite.lang.IgniteReducer;
import org.apache.ignite.lang.IgniteRunnable;
import org.apache.ignite.lang.IgniteUuid;
import org.apache.ignite3.compute.BroadcastJobTarget;
import org.apache.ignite3.compute.JobDescriptor;
import org.apache.ignite3.deployment.DeploymentUnit;
import org.apache.ignite3.network.ClusterNode;
import org.apache.ignite3.network.IgniteCluster;
import org.renvano.ignite.migrationtools.adapter.compute.ClosureJobInput;
import org.renvano.ignite.migrationtools.adapter.internal.compute.ComputeJobNames;
import org.renvano.ignite.migrationtools.adapter.internal.compute.JdkMarshallerImpl;
import org.renvano.ignite.migrationtools.adapter.internal.compute.VoidMarshaller;
import org.renvano.ignite.migrationtools.adapter.internal.futures.IgniteFutureAdapter;

public class IgniteComputeAdapter implements IgniteCompute {

    // Default deployment units, read as "name:version" lines from the classpath resource.
    private static LazyInitializer<List<DeploymentUnit>> DEPLOYMENT_UNITS = new LazyInitializer<>() {
        @Override
        protected List<DeploymentUnit> initialize() throws ConcurrentException {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    IgniteComputeAdapter.class.getClassLoader().getResourceAsStream("compute-deployment-units"),
                    StandardCharsets.UTF_8
            ))) {
                List<DeploymentUnit> ret = new ArrayList<>();
                String line;
                while ((line = reader.readLine()) != null) {
                    // The split is at the last colon, so a unit name may itself contain colons:
                    // "a:b:1.0" gives name "a:b" and version "1.0". A line with no colon at all,
                    // an empty line included, aborts the whole load.
                    int idx = line.lastIndexOf(':');
                    if (idx == -1) {
                        // Wrapped below as ConcurrentException, which takes only checked causes;
                        // the constructor turns it into IllegalStateException.
                        throw new IOException("Malformed dependency unit entry: " + line);
                    }

                    String name = line.substring(0, idx);
                    String version = line.substring(idx + 1);
                    ret.add(new DeploymentUnit(name, version));
                }

                return ret;
            } catch (IOException e) {
                // LazyInitializer.get declares ConcurrentException, so both a read failure and a
                // malformed line reach the constructor through this wrap.
                throw new ConcurrentException(e);
            }
        }
    };

    /**
     * Ignite 3 compute entry point that receives every submitted broadcast job.
     */
    private final org.apache.ignite3.compute.IgniteCompute computeApi;
    /**
     * Source of the node list each broadcast targets; it is queried again on every call, not
     * cached.
     */
    private final IgniteCluster clusterApi;
    /**
     * Compared by reference in each broadcastAsync, where only
     * ClusterGroupAdapter.FOR_SERVERS_INSTANCE passes the check.
     */
    private final ClusterGroup clusterGroup;
    /**
     * Holds the selector already composed with the default units in the constructor, so every
     * lookup yields defaults first, then the selector's units.
     */
    private final Function<Class<?>, List<DeploymentUnit>> deploymentUnitSelector;

    /**
     * Loads the default units eagerly, so a bad resource line or read error surfaces here as
     * IllegalStateException rather than on the first broadcast.
     */
    public IgniteComputeAdapter(org.apache.ignite3.compute.IgniteCompute computeApi, IgniteCluster clusterApi,
            ClusterGroup clusterGroup, Function<Class<?>, List<DeploymentUnit>> deploymentUnitSelector) {
        this.computeApi = computeApi;
        this.clusterApi = clusterApi;
        this.clusterGroup = clusterGroup;
        List<DeploymentUnit> defaultDeploymentUnits;
        try {
            defaultDeploymentUnits = DEPLOYMENT_UNITS.get();
        } catch (ConcurrentException e) {
            throw new IllegalStateException("Could not load deployment unit dependencies", e);
        }

        // Each call builds a fresh list sized for both parts, so the shared default list is never
        // modified and the caller may change the result. The selector must return a non-null list,
        // since units.size() is read. For example, 2 defaults plus 1 selected unit give a
        // 3-element list with the defaults at indices 0 and 1.
        this.deploymentUnitSelector = deploymentUnitSelector.andThen((units) -> {
            List<DeploymentUnit> r = new ArrayList<>(defaultDeploymentUnits.size() + units.size());
            r.addAll(defaultDeploymentUnits);
            r.addAll(units);
            return r;
        });
    }

    /**
     * The deployment units that a job running the given class needs: the default units, then the
     * selector's.
     */
    public List<DeploymentUnit> deploymentUnits(Class<?> klass) {
        // This is the same lookup each broadcastAsync uses, keyed by the runtime class of the
        // submitted object.
        return this.deploymentUnitSelector.apply(klass);
    }

    /**
     * Bridges the Ignite 3 CompletableFuture to the Ignite 2 IgniteFuture type that the async
     * methods return.
     */
    private static <T> IgniteFuture<T> wrapFuture(CompletableFuture<T> future) {
        return new IgniteFutureAdapter<>(future);
    }

    @Override
    public ClusterGroup clusterGroup() {
        throw new UnsupportedOperationException();
    }

    /**
     * Affinity-routed execution has no mapping to Ignite 3 here; each of these overloads, sync or
     * async, throws before looking at its arguments.
     */
    @Override
    public void affinityRun(String cacheName, Object affinityKey, IgniteRunnable igniteRunnable) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void affinityRun(Collection<String> cacheNames, Object affinityKey, IgniteRunnable igniteRunnable) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void affinityRun(Collection<String> cacheNames, int partition, IgniteRunnable igniteRunnable) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public IgniteFuture<Void> affinityRunAsync(String cacheName, Object affinityKey, IgniteRunnable igniteRunnable) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public IgniteFuture<Void> affinityRunAsync(Collection<String> cacheNames, Object affinityKey, IgniteRunnable igniteRunnable) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public IgniteFuture<Void> affinityRunAsync(Collection<String> cacheNames, int partition, IgniteRunnable igniteRunnable) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public <R> R affinityCall(String cacheName, Object affinityKey, IgniteCallable<R> igniteCallable) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public <R> R affinityCall(Collection<String> cacheNames, Object affinityKey, IgniteCallable<R> igniteCallable) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public <R> R affinityCall(Collection<String> cacheNames, int partition, IgniteCallable<R> igniteCallable) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public <R> IgniteFuture<R> affinityCallAsync(String cacheName, Object affinityKey, IgniteCallable<R> igniteCallable) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public <R> IgniteFuture<R> affinityCallAsync(Collection<String> cacheNames, Object affinityKey, IgniteCallable<R> igniteCallable) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public <R> IgniteFuture<R> affinityCallAsync(Collection<String> cacheNames, int partition, IgniteCallable<R> igniteCallable) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    /**
     * All six execute and executeAsync forms for ComputeTask throw as well, whether given a class,
     * an instance or a name.
     */
    @Override
    public <T, R> R execute(Class<? extends ComputeTask<T, R>> taskClass, T arg) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T, R> R execute(ComputeTask<T, R> computeTask, T arg) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T, R> R execute(String taskName, T arg) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T, R> ComputeTaskFuture<R> executeAsync(Class<? extends ComputeTask<T, R>> taskClass, T arg) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T, R> ComputeTaskFuture<R> executeAsync(ComputeTask<T, R> computeTask, T arg) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T, R> ComputeTaskFuture<R> executeAsync(String taskName, T arg) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(IgniteRunnable igniteRunnable) throws IgniteException {
        // Blocks on the async form, so it inherits the cluster-group check, which throws before
        // any job is sent.
        broadcastAsync(igniteRunnable).get();
    }

    @Override
    public <R> Collection<R> broadcast(IgniteCallable<R> igniteCallable) throws IgniteException {
        // Returns the per-node results gathered by the async form once all nodes have answered.
        return broadcastAsync(igniteCallable).get();
    }

    @Override
    public <R, T> Collection<R> broadcast(IgniteClosure<T, R> igniteClosure, T arg) throws IgniteException {
        // Same blocking path as the other broadcasts, with the closure and its argument passed
        // through unchanged.
        return broadcastAsync(igniteClosure, arg).get();
    }

    @Override
    public IgniteFuture<Void> broadcastAsync(IgniteRunnable igniteRunnable) throws IgniteException {
        // TODO: Add support for other client groups.
        if (this.clusterGroup != ClusterGroupAdapter.FOR_SERVERS_INSTANCE) {
            throw new UnsupportedOperationException("Only ClusterGroup#forServers() is supported atm.");
        }

        // The node list is read at call time, so a node that joins after this line gets no copy of
        // the job.
        Collection<ClusterNode> nodes = clusterApi.nodes();
        BroadcastJobTarget target = BroadcastJobTarget.nodes(nodes);
        // The runnable travels as the job argument through the JDK marshaller. No result comes
        // back, hence VoidMarshaller on the result side. Units are picked by the runnable's
        // runtime class.
        JobDescriptor<Runnable, Void> descr = JobDescriptor
                .<Runnable, Void>builder(ComputeJobNames.RUNNABLE_JOB)
                .argumentMarshaller(new JdkMarshallerImpl<>())
                .resultMarshaller(VoidMarshaller.INSTANCE)
                .units(deploymentUnitSelector.apply(igniteRunnable.getClass()))
                .build();
        // thenApply drops the per-node results, so the returned future completes with null once
        // the broadcast completes, and fails if the broadcast fails.
        CompletableFuture<Void> res = computeApi
                .executeAsync(target, descr, igniteRunnable)
                .thenApply(fs -> null);
        return wrapFuture(res);
    }

    @Override
    public <R> IgniteFuture<Collection<R>> broadcastAsync(IgniteCallable<R> igniteCallable) throws IgniteException {
        // TODO: Add support for other client groups.
        if (this.clusterGroup != ClusterGroupAdapter.FOR_SERVERS_INSTANCE) {
            throw new UnsupportedOperationException("Only ClusterGroup#forServers() is supported atm.");
        }

        Collection<ClusterNode> nodes = clusterApi.nodes();
        BroadcastJobTarget target = BroadcastJobTarget.nodes(nodes);
        // Both argument and result go through the JDK marshaller, so the callable and each node's
        // return value make that round trip.
        JobDescriptor<Callable<R>, R> descr = JobDescriptor
                .<Callable<R>, R>builder(ComputeJobNames.CALLABLE_JOB)
                .argumentMarshaller(new JdkMarshallerImpl<>())
                .resultMarshaller(new JdkMarshallerImpl<>())
                .units(deploymentUnitSelector.apply(igniteCallable.getClass()))
                .build();
        // The broadcast future already yields a Collection with one result per targeted node, so
        // it is wrapped without any mapping.
        CompletableFuture<Collection<R>> res = computeApi.executeAsync(target, descr, igniteCallable);
        return wrapFuture(res);
    }

    @Override
    public <R, T> IgniteFuture<Collection<R>> broadcastAsync(IgniteClosure<T, R> igniteClosure, T arg) throws IgniteException {
        // TODO: Add support for other client groups.
        if (this.clusterGroup != ClusterGroupAdapter.FOR_SERVERS_INSTANCE) {
            throw new UnsupportedOperationException("Only ClusterGroup#forServers() is supported atm.");
        }

        Collection<ClusterNode> nodes = clusterApi.nodes();
        BroadcastJobTarget target = BroadcastJobTarget.nodes(nodes);
        // Closure and argument are packed into one ClosureJobInput, because a job takes a single
        // argument; the closure's class alone selects the units.
        JobDescriptor<ClosureJobInput<T, R>, R> descr = JobDescriptor
                .<ClosureJobInput<T, R>, R>builder(ComputeJobNames.CLOSURE_JOB)
                .argumentMarshaller(new JdkMarshallerImpl<>())
                .resultMarshaller(new JdkMarshallerImpl<>())
                .units(deploymentUnitSelector.apply(igniteClosure.getClass()))
                .build();
        // The result collection is passed through as is, one entry per node, as in the callable
        // broadcast.
        CompletableFuture<Collection<R>> res = computeApi
                .executeAsync(target, descr, new ClosureJobInput<>(igniteClosure, arg));
        return wrapFuture(res);
    }

    /**
     * Single-node run, call and apply forms throw, with or without collections and reducers, so
     * broadcast is the only way to run code through this adapter.
     */
    @Override
    public void run(IgniteRunnable igniteRunnable) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void run(Collection<? extends IgniteRunnable> runnables) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public IgniteFuture<Void> runAsync(IgniteRunnable igniteRunnable) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public IgniteFuture<Void> runAsync(Collection<? extends IgniteRunnable> runnables) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public <R> R call(IgniteCallable<R> igniteCallable) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public <R> IgniteFuture<R> callAsync(IgniteCallable<R> igniteCallable) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public <R> Collection<R> call(Collection<? extends IgniteCallable<R>> callables) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public <R> IgniteFuture<Collection<R>> callAsync(Collection<? extends IgniteCallable<R>> callables) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public <R1, R2> R2 call(Collection<? extends IgniteCallable<R1>> jobs, IgniteReducer<R1, R2> igniteReducer) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public <R1, R2> IgniteFuture<R2> callAsync(Collection<? extends IgniteCallable<R1>> jobs, IgniteReducer<R1, R2> igniteReducer) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public <R, T> R apply(IgniteClosure<T, R> igniteClosure, T arg) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T, R> Collection<R> apply(IgniteClosure<T, R> igniteClosure, Collection<? extends T> args) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public <R1, R2, T> R2 apply(IgniteClosure<T, R1> igniteClosure, Collection<? extends T> args, IgniteReducer<R1, R2> igniteReducer) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public <R, T> IgniteFuture<R> applyAsync(IgniteClosure<T, R> igniteClosure, T arg) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T, R> IgniteFuture<Collection<R>> applyAsync(IgniteClosure<T, R> igniteClosure, Collection<? extends T> args) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public <R1, R2, T> IgniteFuture<R2> applyAsync(IgniteClosure<T, R1> igniteClosure, Collection<? extends T> args, IgniteReducer<R1, R2> igniteReducer) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    /**
     * Task bookkeeping throws, since no ComputeTask is ever started through this adapter.
     */
    @Override
    public <R> Map<IgniteUuid, ComputeTaskFuture<R>> activeTaskFutures() {
        throw new UnsupportedOperationException();
    }

    /**
     * The with* modifiers throw, so this adapter never hands out a derived IgniteCompute with a
     * changed name, timeout or failover setting.
     */
    @Override
    public IgniteCompute withName(String taskName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IgniteCompute withTimeout(long timeout) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IgniteCompute withNoFailover() {
        throw new UnsupportedOperationException();
    }

    @Override
    public IgniteCompute withNoResultCache() {
        throw new UnsupportedOperationException();
    }

    /**
     * Task deployment and undeployment throw; job code reaches nodes only through the deployment
     * units from the resource and the selector.
     */
    @Override
    public void localDeployTask(Class<? extends ComputeTask> aClass, ClassLoader classLoader) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Class<? extends ComputeTask<?, ?>>> localTasks() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void undeployTask(String taskName) throws IgniteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public <R> ComputeTaskFuture<R> future() {
        throw new UnsupportedOperationException();
    }

    /**
     * withAsync and isAsync throw; the *Async methods returning IgniteFuture are the only
     * asynchronous route.
     */
    @Override
    public IgniteCompute withAsync() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isAsync() {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws, so no executor name ever reaches the job descriptors built by the broadcast methods.
     */
    @Override
    public IgniteCompute withExecutor(String name) {
        throw new UnsupportedOperationException();
    }
}
