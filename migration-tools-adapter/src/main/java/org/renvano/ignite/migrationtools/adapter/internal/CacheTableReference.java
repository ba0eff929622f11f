package org.renvano.ignite.migrationtools.adapter.internal;

/**
 * The Ignite 2 SQL schema and table of a cache: the names that SQL written for the cache uses.
 */
public class CacheTableReference {
    private final String schema;

    private final String table;

    public CacheTableReference(String schema, String table) {
        this.schema = schema;
        this.table = table;
    }

    public String getSchema() {
        return this.schema;
    }

    public String getTable() {
        return this.table;
    }
}
