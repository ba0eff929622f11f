/*
 * Builds an object that exposes the Ignite 2 thin-client API on top of an Ignite 3 client. The
 * builder keeps a table type registry and two mapping flags, and build wraps a ClientAdapter made
 * from them. Unlike IgniteAdapter.Builder, it passes no transaction source and exposes no compute
 * or cluster API.
 */
package org.renvano.ignite.migrationtools.adapter;

import org.renvano.ignite.migrationtools.commons.tablemanagement.PersistentTableTypeRegistryImpl;
import org.renvano.ignite.migrationtools.commons.tablemanagement.TableTypeRegistry;
import org.apache.ignite3.client.IgniteClient;
import org.renvano.ignite.migrationtools.adapter.internal.ClientAdapter;
import org.renvano.ignite.migrationtools.adapter.internal.mapper.MapperUtils;

/**
 * Wrapper of an {@link IgniteClient} that behaves similarly to an Ignite 2.X client with persistence table type registry.
 */
public interface IgniteClientAdapter {

    /**
     * Same as calling the Builder constructor, including its IllegalArgumentException on a null
     * client.
     */
    static Builder builder(IgniteClient ignite3Client) {
        return new Builder(ignite3Client);
    }

    class Builder {
        private final IgniteClient ignite3Client;
        /**
         * Defaults to a persistent registry over the same client; the setter rejects null.
         */
        private TableTypeRegistry tableTypeRegistry;
        private boolean allowExtraFields;
        private boolean allowNonDefaultConstructors;

        /**
         * The client is checked for null here, before the default registry is built from it.
         */
        public Builder(IgniteClient ignite3Client) {
            if (ignite3Client == null) {
                throw new IllegalArgumentException("ignite3Client must not be null");
            }
            this.ignite3Client = ignite3Client;
            // Default settings
            this.tableTypeRegistry = new PersistentTableTypeRegistryImpl(ignite3Client);
            this.allowExtraFields = false;
            this.allowNonDefaultConstructors = false;
        }

        public Builder tableTypeRegistry(TableTypeRegistry tableTypeRegistry) {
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

        public org.apache.ignite.client.IgniteClient build() {
            MapperUtils mapperUtils = new MapperUtils(this.allowExtraFields, this.allowNonDefaultConstructors);
            // ClientAdapter is created without a current-transaction reference.
            ClientAdapter adapter = new ClientAdapter(ignite3Client, tableTypeRegistry, mapperUtils);

            // Each call returns a new adapter from the current settings, so one builder can be
            // reused.
            return new org.renvano.ignite.migrationtools.adapter.internal.IgniteClientAdapter(adapter);
        }
    }
}
