/*
 * Test that starts an Ignite 3 cluster container and prints a hint to pause for debugging. It then
 * checks that a client built from that container holds at least one connection.
 */
package org.renvano.ignite.migrationtools.tests.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.apache.ignite3.client.IgniteClient;
import org.renvano.ignite.migrationtools.tests.containers.Ignite3ClusterContainer;
import org.junit.jupiter.api.Test;
import org.testcontainers.junit.jupiter.Testcontainers;

@Testcontainers
public class RunIgnite3Cluster {

    private final Ignite3ClusterContainer cluster = new Ignite3ClusterContainer();

    @Test
    void runIgnite3() {
        // Try-with-resources closes the container when the test ends, even if the assertion fails.
        try (Ignite3ClusterContainer cluster = this.cluster) {
            this.cluster.start();
            System.out.println("Cluster started. Feel free to pause and debug.");
            try (IgniteClient client = this.cluster.clientBuilder().build()) {
                // An empty connection list means the client reached no node.
                assertFalse(client.connections().isEmpty());
            }
        }
    }
}
