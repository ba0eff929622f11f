/*
 * Declares a single-method contract for converting an Apache Ignite configuration, with a
 * configuration registry passed in alongside it.
 */
package org.renvano.ignite.migrationtools.config.converters;

import java.util.concurrent.ExecutionException;

import org.apache.ignite.configuration.IgniteConfiguration;
import org.renvano.ignite.migrationtools.config.registry.ConfigurationRegistryInterface;

public interface ConfigurationConverter {

    /**
     * Callers must handle the checked ExecutionException and InterruptedException that
     * implementations may throw.
     */
    void convert(IgniteConfiguration igniteCfg, ConfigurationRegistryInterface cfgRegistry) throws ExecutionException, InterruptedException;
}
