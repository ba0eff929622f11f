package org.renvano.ignite.migrationtools.adapter;

import org.apache.ignite3.client.IgniteClient;
import org.renvano.ignite.migrationtools.adapter.internal.ClientAdapter;
import org.renvano.ignite.migrationtools.adapter.internal.mapper.MapperUtils;
import org.renvano.ignite.migrationtools.tablemanagement.PersistentTableTypeRegistryImpl;
import org.renvano.ignite.migrationtools.tablemanagement.TableTypeRegistry;

/**
 * Builds an Ignite 2 IgniteClient facade on top of an Ignite 3 thin client. Unlike IgniteAdapter,
 * it wires only the table adapter, with no transaction or compute wrappers.
 */
public interface IgniteClientAdapter {
    public static Builder builder(IgniteClient ignite3Client) {
        return new Builder(ignite3Client);
    }

    public static class Builder {
        private final IgniteClient ignite3Client;
        private TableTypeRegistry tableTypeRegistry;

        private boolean allowExtraFields;
        private boolean allowNonDefaultConstructors;

        /**
         * Constructor.
         * @param ignite3Client Thin client used by the adapter.
         */
        public Builder(IgniteClient ignite3Client) {
            if  (ignite3Client == null) {
                throw new IllegalArgumentException("ignite3Client must not be null");
            }
            this.ignite3Client = ignite3Client;
            // The default registry is backed by the same client. It is replaced only through
            // tableTypeRegistry.
            this.tableTypeRegistry = new PersistentTableTypeRegistryImpl(ignite3Client);
            this.allowExtraFields  = false;
            this.allowNonDefaultConstructors = false;
        }

        /**
         * Table type registry.
         * @param tableTypeRegistry TableType Registry used by the adapter.
         * @return Builder
         */
        public Builder tableTypeRegistry(TableTypeRegistry tableTypeRegistry) {
            if (tableTypeRegistry == null) {
                // Null is refused so that the adapter never receives a missing registry.
                throw new IllegalArgumentException("tableTypeRegistry must not be null");
            }
            this.tableTypeRegistry = tableTypeRegistry;
            return this;
        }

        /**
         * Allow extra fields in DTOs.
         * @param allowExtraFields Whether extra fields are allowed in table classes
         * @return Builder
         */
        public Builder allowExtraFields(boolean allowExtraFields) {
            this.allowExtraFields = allowExtraFields;
            return this;
        }

        /**
         * Allow classes without a default constructor.
         * @param allowNonDefaultConstructors Whether classes without the default constructor is allowed.
         * @return Builder
         */
        public Builder allowNonDefaultConstructors(boolean allowNonDefaultConstructors) {
            this.allowNonDefaultConstructors = allowNonDefaultConstructors;
            return this;
        }

        /**
         * Builds the adapter instance.
         * @return Ignite2 {@link org.apache.ignite.client.IgniteClient} instance.
         */
        public org.apache.ignite.client.IgniteClient build() {
            // The flag values are taken here, so later setter calls do not change an instance
            // already built.
            var mapperUtils = new MapperUtils(this.allowExtraFields, this.allowNonDefaultConstructors);

            // Every instance built from this builder shares the same client and registry object.
            var adapter = new ClientAdapter(this.ignite3Client, this.tableTypeRegistry, mapperUtils);
            return new org.renvano.ignite.migrationtools.adapter.internal.IgniteClientAdapter(adapter);
        }
    }
}
