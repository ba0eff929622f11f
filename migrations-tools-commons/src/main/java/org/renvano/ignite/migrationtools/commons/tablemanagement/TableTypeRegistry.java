package org.renvano.ignite.migrationtools.commons.tablemanagement;

import org.jetbrains.annotations.Nullable;

/**
 * Provides a registry of table names and their associated types.
 */
public interface TableTypeRegistry {
    /** Returns the types registered for the given table, or null if none are known. */
    @Nullable
    TableTypeDescriptor typesForTable(String tableName);

    /**
     * Registers the given type descriptor for the given table.
     */
    void registerTypesForTable(String tableName, TableTypeDescriptor typeDescriptor);

    /**
     * The descriptor that types a table by the given key and value classes.
     */
    static TableTypeDescriptor typeHints(Class<?> keyClass, Class<?> valueClass) {
        return new TableTypeDescriptor(keyClass.getName(), valueClass.getName());
    }
}
