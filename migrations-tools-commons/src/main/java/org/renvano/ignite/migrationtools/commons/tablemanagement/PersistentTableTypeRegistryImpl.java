/*
 * Stores the key and value class names of each table as one row of a cluster key-value table,
 * keyed by table name. Lookup and registration both go through view(), which on its first call
 * finds the table, creates the schema and table by SQL script if absent, and caches the resulting
 * KeyValueView for every later call. Registering a table name that already has a row overwrites
 * that row, and looking up a name with no row returns null.
 */
package org.renvano.ignite.migrationtools.commons.tablemanagement;

import org.apache.ignite3.client.IgniteClient;
import org.apache.ignite3.table.KeyValueView;
import org.apache.ignite3.table.QualifiedName;
import org.apache.ignite3.table.Table;
import org.apache.ignite3.table.Tuple;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the registry in a table of the Ignite 3 cluster, outside the PUBLIC schema where the caches
 * live, so that every client of the cluster reads the same hints.
 */
public class PersistentTableTypeRegistryImpl implements TableTypeRegistry {
    private static final String SCHEMA = "MIGRATION_TOOLS";

    private static final QualifiedName TABLE = QualifiedName.of(SCHEMA, "TABLE_TYPES");

    private final IgniteClient client;

    private KeyValueView<Tuple, Tuple> view;

    public PersistentTableTypeRegistryImpl(IgniteClient client) {
        this.client = client;
    }

    @Override
    public @Nullable TableTypeDescriptor typesForTable(String tableName) {
        // A null transaction makes the read run in its own implicit transaction.
        Tuple row = view().get(null, Tuple.create().set("TABLE_NAME", tableName));
        // TableTypeDescriptor rejects null names, so a row whose KEY_CLASS or VALUE_CLASS is null
        // throws NullPointerException here.
        return row == null ? null : new TableTypeDescriptor(row.stringValue("KEY_CLASS"), row.stringValue("VALUE_CLASS"));
    }

    @Override
    public void registerTypesForTable(String tableName, TableTypeDescriptor typeDescriptor) {
        view().put(null, Tuple.create().set("TABLE_NAME", tableName),
                Tuple.create().set("KEY_CLASS", typeDescriptor.keyClassName()).set("VALUE_CLASS", typeDescriptor.valueClassName()));
    }

    /**
     * Synchronized so that concurrent first calls neither both run the create script nor race on
     * assigning the cached view.
     */
    private synchronized KeyValueView<Tuple, Tuple> view() {
        if (this.view == null) {
            Table table = this.client.tables().table(TABLE);
            if (table == null) {
                this.client.sql().executeScript("CREATE SCHEMA IF NOT EXISTS " + SCHEMA + ";"
                        + "CREATE TABLE IF NOT EXISTS " + TABLE.toCanonicalForm()
                        + " (TABLE_NAME VARCHAR PRIMARY KEY, KEY_CLASS VARCHAR, VALUE_CLASS VARCHAR);");
                // The first lookup returned null, so the table is fetched again once the script
                // has created it.
                table = this.client.tables().table(TABLE);
            }
            this.view = table.keyValueView();
        }
        return this.view;
    }
}
