/*
 * Fixed deployment unit identities used when building classpaths: SANDBOX_UNIT heads the sandbox
 * loader's classpath and ADAPTER_UNIT forms the adapter loader's classpath.
 */
package org.renvano.ignite.migrationtools.adapter.compute;

import org.apache.ignite.deployment.DeploymentUnit;

/**
 * Well known DeploymentUnits.
 */
public final class DeploymentUnits {
    public static final DeploymentUnit NODE_UNIT = new DeploymentUnit("org.renvano:migration-tools-adapter-node", "9.2.0-b1");

    public static final DeploymentUnit SANDBOX_UNIT = new DeploymentUnit("org.renvano:migration-tools-adapter-sandbox", "9.2.0-b1");

    public static final DeploymentUnit ADAPTER_UNIT = new DeploymentUnit("org.renvano:migration-tools-adapter-core", "9.2.0-b1");

    private DeploymentUnits() {
    }
}
