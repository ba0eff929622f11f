/*
 * Starts one Ignite 3 cluster container, shared by every test class that inherits it, and mounts
 * this module's test jar and the commons test jar as compute adapter libraries so that jobs run on
 * the cluster can load test classes.
 */
package org.renvano.ignite.migrationtools.adapter;

import java.util.List;

import org.renvano.ignite.migrationtools.tests.containers.Ignite3ClusterContainer;
import org.testcontainers.junit.jupiter.Container;
import org.testcontainers.junit.jupiter.Testcontainers;
import org.testcontainers.utility.MountableFile;

@Testcontainers
public abstract class AdapterTestBase {
    @Container
    public static Ignite3ClusterContainer AI3_CLUSTER = new Ignite3ClusterContainer()
            .withComputeAdapterLibs(List.of(
                    MountableFile.forHostPath("target/migration-tools-adapter-1.0.5-tests.jar"),
                    MountableFile.forHostPath("target/test-dependencies/migrations-tools-commons-tests-1.0.5.jar")
            ));

}
