/*
 * Each test builds an adapter over the Ignite 3 test cluster and broadcasts one of three kinds of
 * function: a callable, a closure with an argument, or a runnable. It then checks that the
 * reported process id is not this JVM's. The hasSize(1) checks expect exactly one result from the
 * cluster's server nodes. Broadcasting to the whole cluster group instead of its servers is
 * expected to fail.
 */
package org.renvano.ignite.migrationtools.adapter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

import org.apache.ignite.Ignite;
import org.apache.ignite.lang.IgniteCallable;
import org.apache.ignite.lang.IgniteClosure;
import org.apache.ignite.lang.IgniteRunnable;
import org.apache.ignite3.deployment.DeploymentUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renvano.ignite.migrationtools.tests.containers.Ignite3ClusterContainer;

/**
 * Functions broadcast to the servers run inside the Ignite 3 node: each reports the node's process
 * id, which is not this JVM's.
 */
class ComputeTest extends AdapterTestBase {

    /**
     * Process id of the JVM running the tests, which every node-reported id must differ from.
     */
    private static final long TEST_PID = ProcessHandle.current().pid();

    private Ignite ignite;

    @BeforeEach
    void buildIgnite() {
        // The test classes, the functions' classes, are in the unit of the compute adapter libs.
        this.ignite = IgniteAdapter.builder(AI3_CLUSTER.clientBuilder().build())
                .computeDeploymentUnitsSelector(c -> List.of(new DeploymentUnit(Ignite3ClusterContainer.COMPUTE_ADAPTER_LIBS_UNIT, "1.0.0")))
                .build();
    }

    @AfterEach
    void closeIgnite() {
        // A fresh adapter is built before each test and closed after it, so no client outlives its
        // test.
        this.ignite.close();
    }

    @Test
    void callableReturnsOneResultPerNode() {
        // forServers gives the group that broadcast accepts; broadcast returns one value per node
        // that ran the callable.
        Collection<Long> pids = ignite.compute(ignite.cluster().forServers()).broadcast(new NodePid());

        assertThat(pids).hasSize(1).doesNotContain(TEST_PID);
    }

    @Test
    void closureGetsItsArgument() {
        // The argument "pid:" is passed to each node's apply call, so every result starts with
        // that prefix followed by the node's pid.
        Collection<String> res = ignite.compute().broadcast(new PrefixedNodePid(), "pid:");

        assertThat(res).hasSize(1).allMatch(s -> s.startsWith("pid:") && !s.equals("pid:" + TEST_PID));
    }

    @Test
    void runnableRunsOnTheNode(@TempDir Path dir) throws Exception {
        String path = dir.resolve("ran").toString();
        // The async broadcast returns a future, and get blocks until the runnable has written the
        // file, before it is read.
        ignite.compute().broadcastAsync(new WriteNodePid(path)).get();

        // The file holds the pid written by the runnable on the node, which must not be this JVM's
        // pid.
        assertThat(Files.readString(Path.of(path))).isNotEqualTo(Long.toString(TEST_PID));
    }

    @Test
    void otherGroupsAreRejected() {
        // cluster() without forServers is a group that the adapter rejects for broadcast.
        assertThrows(UnsupportedOperationException.class,
                () -> ignite.compute(ignite.cluster()).broadcast(new NodePid()));
    }

    // The functions are classes of their own: a lambda would need this class, and its test base,
    // on the node.
    private static class NodePid implements IgniteCallable<Long> {
        @Override
        public Long call() {
            return ProcessHandle.current().pid();
        }
    }

    private static class PrefixedNodePid implements IgniteClosure<String, String> {
        @Override
        public String apply(String prefix) {
            return prefix + ProcessHandle.current().pid();
        }
    }

    private static class WriteNodePid implements IgniteRunnable {
        /**
         * Held as a String; java.nio.file.Path is not Serializable.
         */
        private final String path;

        WriteNodePid(String path) {
            this.path = path;
        }

        @Override
        public void run() {
            try {
                Files.writeString(Path.of(this.path), Long.toString(ProcessHandle.current().pid()));
            } catch (IOException e) {
                // run cannot declare IOException, so the failure is rethrown unchecked.
                throw new UncheckedIOException(e);
            }
        }
    }
}
