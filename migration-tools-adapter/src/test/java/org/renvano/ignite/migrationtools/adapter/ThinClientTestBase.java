/*
 * Builds, for each test, an Ignite 2 style IgniteClient that wraps an Ignite 3 client from
 * AI3_CLUSTER, and closes it afterwards. A second, separate Ignite 3 client backs the persistent
 * table type registry handed to the adapter.
 */
package org.renvano.ignite.migrationtools.adapter;

import org.apache.ignite.client.IgniteClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renvano.ignite.migrationtools.commons.tablemanagement.PersistentTableTypeRegistryImpl;
import org.renvano.ignite.migrationtools.commons.tablemanagement.TableTypeRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

public class ThinClientTestBase extends AdapterTestBase {

    private static final Logger LOGGER = LogManager.getLogger(ThinClientTestBase.class);

    protected IgniteClient client;

    protected boolean allowExtraFields() {
        return false;
    }

    protected TableTypeRegistry tableTypeRegistry;

    private org.apache.ignite3.client.IgniteClient tableTypeRegistryClient;

    /**
     * allowExtraFields is read here, so a subclass override takes effect on each setup.
     */
    @BeforeEach
    void setupClient() {
        this.tableTypeRegistryClient = AI3_CLUSTER.clientBuilder().build();
        this.tableTypeRegistry = new PersistentTableTypeRegistryImpl(tableTypeRegistryClient);
        this.client = IgniteClientAdapter.builder(AI3_CLUSTER.clientBuilder().build())
                .tableTypeRegistry(tableTypeRegistry)
                .allowExtraFields(this.allowExtraFields())
                .build();
    }

    /**
     * The registry client is closed inside try, so a close error is logged instead of failing the
     * test.
     */
    @AfterEach
    void closeClient() {
        this.client.close();
        try {
            this.tableTypeRegistryClient.close();
        } catch (Exception e) {
            LOGGER.error("Error closing the tableTypeRegistry dedicated client", e);
        }
    }
}
