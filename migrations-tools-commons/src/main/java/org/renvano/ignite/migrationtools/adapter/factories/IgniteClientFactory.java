package org.renvano.ignite.migrationtools.adapter.factories;

/**
 * Factory to create an Ignite client.
 */
public interface IgniteClientFactory {
    /**
     * Returns Object, so callers must cast to the client type they expect.
     */
    Object create(String mappingName);
}
