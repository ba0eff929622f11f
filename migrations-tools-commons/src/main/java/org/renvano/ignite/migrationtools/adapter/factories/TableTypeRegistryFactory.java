/*
 * Single-method contract that builds a TableTypeRegistry for a given mapping name.
 */
package org.renvano.ignite.migrationtools.adapter.factories;

import org.renvano.ignite.migrationtools.commons.tablemanagement.TableTypeRegistry;

public interface TableTypeRegistryFactory {
    TableTypeRegistry create(String mappingName);
}
