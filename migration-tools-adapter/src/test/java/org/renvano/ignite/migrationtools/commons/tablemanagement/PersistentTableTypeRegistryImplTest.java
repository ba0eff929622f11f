package org.renvano.ignite.migrationtools.commons.tablemanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.renvano.ignite.migrationtools.commons.tablemanagement.TableTypeRegistry.typeHints;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteException;
import org.apache.ignite3.client.IgniteClient;
import org.junit.jupiter.api.Test;
import org.renvano.ignite.migrationtools.adapter.AdapterTestBase;
import org.renvano.ignite.migrationtools.adapter.IgniteAdapter;

class PersistentTableTypeRegistryImplTest extends AdapterTestBase {

    @Test
    void hintsPersistForAnotherClientAndTypeItsTables() {
        try (IgniteClient writer = AI3_CLUSTER.clientBuilder().build()) {
            new PersistentTableTypeRegistryImpl(writer).registerTypesForTable("HINTED_CACHE", typeHints(Integer.class, String.class));
        }

        // The adapter's default registry reads the hints through the adapter's own client.
        Ignite ignite = IgniteAdapter.builder(AI3_CLUSTER.clientBuilder().build()).build();
        try {
            IgniteCache<Object, Object> cache = ignite.createCache("HINTED_CACHE");
            cache.put(1, "ONE");
            assertEquals("ONE", cache.get(1));
            assertThrows(IgniteException.class, () -> cache.put("1", "ONE"));
        } finally {
            ignite.close();
        }

        try (IgniteClient reader = AI3_CLUSTER.clientBuilder().build()) {
            TableTypeRegistry registry = new PersistentTableTypeRegistryImpl(reader);
            assertEquals(String.class.getName(), registry.typesForTable("HINTED_CACHE").valueClassName());
            assertNull(registry.typesForTable("NOT_HINTED"));
        }
    }
}
