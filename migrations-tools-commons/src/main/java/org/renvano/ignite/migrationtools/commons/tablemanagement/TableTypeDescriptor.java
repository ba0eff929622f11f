package org.renvano.ignite.migrationtools.commons.tablemanagement;

import java.util.Objects;

/**
 * The key and value types of a table, by class name, so that a reader without the classes can
 * still hold it.
 */
public class TableTypeDescriptor {
    private final String keyClassName;

    private final String valueClassName;

    public TableTypeDescriptor(String keyClassName, String valueClassName) {
        this.keyClassName = Objects.requireNonNull(keyClassName, "keyClassName");
        this.valueClassName = Objects.requireNonNull(valueClassName, "valueClassName");
    }

    public String keyClassName() {
        return this.keyClassName;
    }

    public String valueClassName() {
        return this.valueClassName;
    }
}
