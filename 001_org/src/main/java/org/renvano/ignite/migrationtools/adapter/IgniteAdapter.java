package org.renvano.ignite.migrationtools.adapter;

import org.apache.ignite.Ignite;
import org.apache.ignite3.client.IgniteClient;
import org.renvano.ignite.migrationtools.adapter.internal.ClientAdapter;
import org.renvano.ignite.migrationtools.adapter.internal.mapper.MapperUtils;
import org.renvano.ignite.migrationtools.adapter.internal.transactions.Ignite2TransactionAdapter;
import org.renvano.ignite.migrationtools.tablemanagement.PersistentTableTypeRegistryImpl;
import org.renvano.ignite.migrationtools.tablemanagement.TableTypeRegistry;

/**
 * Builds an Ignite 2 Ignite facade on top of an Ignite 3 thin client.
 */
public interface IgniteAdapter {
    public static Builder builder(IgniteClient ignite3Client) {
        return new Builder(ignite3Client);
    }

    public static class Builder {
        private final IgniteClient ignite3Client;
        private TableTypeRegistry tableTypeRegistry;
        private boolean allowExtraFields;
        private boolean allowNonDefaultConstructors;

        public Builder(IgniteClient ignite3Client) {
            if  (ignite3Client == null) {
                throw new IllegalArgumentException("ignite3Client must not be null");
            }
            this.ignite3Client = ignite3Client;
            // By default the registry is a persistent one backed by the same client. Call
            // tableTypeRegistry before build to replace it.
            this.tableTypeRegistry = new PersistentTableTypeRegistryImpl(ignite3Client);
            // Both mapping relaxations start disabled and stay that way unless they are set
            // explicitly.
            this.allowExtraFields = false;
            this.allowNonDefaultConstructors = false;
        }

        public Builder tableTypeRegistry(TableTypeRegistry tableTypeRegistry) {
            // Null is rejected here, so build always gets a registry.
            if (tableTypeRegistry == null) {
                throw new IllegalArgumentException("tableTypeRegistry must not be null");
            }
            this.tableTypeRegistry = tableTypeRegistry;
            return this;
        }

        public Builder allowExtraFields(boolean allowExtraFields) {
            this.allowExtraFields = allowExtraFields;
            return this;
        }

        public Builder allowNonDefaultConstructors(boolean allowNonDefaultConstructors) {
            this.allowNonDefaultConstructors = allowNonDefaultConstructors;
            return this;
        }

        /**
         * The flags are read only at this point, so setters may be called in any order. Each call
         * builds a new facade over the same client and registry.
         */
        public Ignite build() {
            var mapperUtils = new MapperUtils(this.allowExtraFields, this.allowNonDefaultConstructors);

            var adapter = new ClientAdapter(this.ignite3Client, this.tableTypeRegistry, mapperUtils);
            var transactionAdapter = new Ignite2TransactionAdapter(this.ignite3Client.transactions());
            var computeApi  = this.ignite3Client.compute();
            return new org.renvano.ignite.migrationtools.adapter.internal.IgniteAdapter(adapter, transactionAdapter, computeApi);
        }
    }
}
