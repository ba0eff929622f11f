/*
 * Single-method contract that builds an IgniteClientProxy from a mapping name and adapter options.
 */
package org.renvano.ignite.migrationtools.adapter.factories;

import org.apache.ignite.client.IgniteClientProxy;
import org.renvano.ignite.migrationtools.adapter.clients.IgniteAdapterOptions;

/**
 * Factory to create an {@link IgniteClientProxy}
 */
public interface IgniteClientAdapterFactory {
    /**
     * Caching and null handling are left to implementations.
     */
    IgniteClientProxy create(String mappingName, IgniteAdapterOptions options);
}
