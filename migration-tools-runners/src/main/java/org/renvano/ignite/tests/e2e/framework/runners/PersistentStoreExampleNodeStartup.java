/*
 * Starts one Ignite node from the configuration file path given as the first argument.
 */
package org.renvano.ignite.tests.e2e.framework.runners;

import org.apache.ignite.Ignition;

public class PersistentStoreExampleNodeStartup {
    public static void main(String[] args) throws Exception {
        // With no arguments this throws ArrayIndexOutOfBoundsException, so no node starts.
        final String configPath = args[0];
        Ignition.start(configPath);
    }
}
