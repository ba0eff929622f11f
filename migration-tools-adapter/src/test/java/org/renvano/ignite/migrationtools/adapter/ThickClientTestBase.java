/*
 * Gives each test a fresh pair of clients. Before each test it opens one AI3_CLUSTER client for a
 * PersistentTableTypeRegistryImpl and a second client that IgniteAdapter wraps into the Ignite
 * `client`, using that registry and the allowExtraFields() answer. After each test it closes both.
 */
package org.renvano.ignite.migrationtools.adapter;

import org.apache.ignite.Ignite;
import org.apache.ignite3.client.IgniteClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renvano.ignite.migrationtools.commons.tablemanagement.PersistentTableTypeRegistryImpl;
import org.renvano.ignite.migrationtools.commons.tablemanagement.TableTypeRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

public class ThickClientTestBase extends AdapterTestBase {

    private static final Logger LOGGER = LogManager.getLogger(ThickClientTestBase.class);

    protected Ignite client;
    protected TableTypeRegistry tableTypeRegistry;
    private IgniteClient tableTypeRegistryClient;

    /**
     * Subclasses override this to choose the flag that setupClient passes to the adapter builder.
     */
    protected boolean allowExtraFields() {
        return false;
    }

    @BeforeEach
    void setupClient() {
        this.tableTypeRegistryClient = AI3_CLUSTER.clientBuilder()
                .build();
        this.tableTypeRegistry = new PersistentTableTypeRegistryImpl(this.tableTypeRegistryClient);

        this.client = IgniteAdapter.builder(AI3_CLUSTER.clientBuilder().build())
                .tableTypeRegistry(this.tableTypeRegistry)
                .allowExtraFields(allowExtraFields())
                .build();
    }

    @AfterEach
    void closeClient() {
        client.close();
        // An error while closing the registry client is only logged, so it cannot change the test
        // result; a failure in client.close() above still propagates.
        try {
            tableTypeRegistryClient.close();
        } catch (Exception e) {
            LOGGER.error("Error closing the tableTypeRegistry dedicated client", e);
        }
    }


}
