/*
 * Builds an object that exposes the Ignite 2 node API on top of an Ignite 3 client. The builder
 * collects a table type registry, two mapping flags and an optional deployment-unit selector;
 * build then wires a MapperUtils, a transaction adapter, a ClientAdapter and the client's compute
 * and cluster APIs into the returned object. Each build call creates new instances from the
 * current settings, so one builder can produce several independent adapters.
 */
package org.renvano.ignite.migrationtools.adapter;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.apache.ignite.Ignite;
import org.renvano.ignite.migrationtools.commons.tablemanagement.PersistentTableTypeRegistryImpl;
import org.renvano.ignite.migrationtools.commons.tablemanagement.TableTypeRegistry;
import org.apache.ignite3.client.IgniteClient;
import org.apache.ignite3.compute.IgniteCompute;
import org.apache.ignite3.deployment.DeploymentUnit;
import org.apache.ignite3.network.IgniteCluster;
import org.renvano.ignite.migrationtools.adapter.internal.ClientAdapter;
import org.renvano.ignite.migrationtools.adapter.internal.mapper.MapperUtils;
import org.renvano.ignite.migrationtools.adapter.internal.transactions.Ignite2TransactionAdapter;
import org.jetbrains.annotations.Nullable;

/**
 * Wrapper of an {@link IgniteClient} that behaves similarly to an Ignite 2.X node with a persistent table type registry.
 */
public interface IgniteAdapter {

    /**
     * Same as calling the Builder constructor, including its IllegalArgumentException on a null
     * client.
     */
    static IgniteAdapter.Builder builder(IgniteClient ignite3Client) {
        return new IgniteAdapter.Builder(ignite3Client);
    }

    class Builder {
        private final IgniteClient ignite3Client;
        /**
         * Starts as a persistent registry over the same client and can only be replaced by a
         * non-null registry.
         */
        private TableTypeRegistry tableTypeRegistry;
        private boolean allowExtraFields;
        private boolean allowNonDefaultConstructors;
        /**
         * Chooses the deployment units for a given class during compute use; null means none is
         * set.
         */
        @Nullable
        private Function<Class<?>, List<DeploymentUnit>> computeDeploymentUnitsSelector;

        public Builder(IgniteClient ignite3Client) {
            if (ignite3Client == null) {
                throw new IllegalArgumentException("ignite3Client must not be null");
            }
            // Until changed, the settings are a persistent registry, both flags false and no
            // selector.
            this.ignite3Client = ignite3Client;
            // Default settings
            this.tableTypeRegistry = new PersistentTableTypeRegistryImpl(ignite3Client);
            this.allowExtraFields = false;
            this.allowNonDefaultConstructors = false;
            this.computeDeploymentUnitsSelector = null;
        }

        public IgniteAdapter.Builder tableTypeRegistry(TableTypeRegistry tableTypeRegistry) {
            if (tableTypeRegistry == null) {
                throw new IllegalArgumentException("tableTypeRegistry must not be null");
            }
            this.tableTypeRegistry = tableTypeRegistry;
            return this;
        }

        public IgniteAdapter.Builder allowExtraFields(boolean allowExtraFields) {
            this.allowExtraFields = allowExtraFields;
            return this;
        }

        public IgniteAdapter.Builder allowNonDefaultConstructors(boolean allowNonDefaultConstructors) {
            this.allowNonDefaultConstructors = allowNonDefaultConstructors;
            return this;
        }

        public IgniteAdapter.Builder computeDeploymentUnitsSelector(@Nullable Function<Class<?>, List<DeploymentUnit>> selector) {
            this.computeDeploymentUnitsSelector = selector;
            return this;
        }

        public Ignite build() {
            // Both flags go only into MapperUtils, which ClientAdapter receives for its record
            // mapping.
            MapperUtils mapperUtils = new MapperUtils(this.allowExtraFields, this.allowNonDefaultConstructors);
            // The transaction adapter is created first because the same instance is handed to the
            // result and its getCurrentTx is passed to ClientAdapter as a method reference, so
            // both see the same current transaction.
            var transactionAdapter = new Ignite2TransactionAdapter(this.ignite3Client.transactions());
            ClientAdapter adapter = new ClientAdapter(ignite3Client, tableTypeRegistry, mapperUtils, transactionAdapter::getCurrentTx);

            IgniteCompute computeApi = this.ignite3Client.compute();
            IgniteCluster clusterApi = this.ignite3Client.cluster();

            // A null selector is replaced by one that returns an empty list for any class, so the
            // result is never given null.
            return new org.renvano.ignite.migrationtools.adapter.internal.IgniteAdapter(adapter, transactionAdapter, computeApi,
                    clusterApi, this.computeDeploymentUnitsSelector != null ? this.computeDeploymentUnitsSelector : c -> Collections.emptyList());
        }
    }
}
