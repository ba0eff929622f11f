/*
 * Abstracts creation of an IgniteProxy so callers depend only on this contract.
 */
package org.renvano.ignite.migrationtools.adapter.factories;

import org.apache.ignite.IgniteProxy;
import org.renvano.ignite.migrationtools.adapter.clients.IgniteAdapterOptions;

/**
 * Factory to create an {@link IgniteProxy}
 */
public interface IgniteAdapterFactory {
    /**
     * Builds a proxy from a mapping name and adapter options.
     */
    IgniteProxy create(String mappingName, IgniteAdapterOptions options);
}
