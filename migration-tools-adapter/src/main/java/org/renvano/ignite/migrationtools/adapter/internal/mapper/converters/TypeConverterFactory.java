/*
 * Supplies type converters for pairs of object and column classes.
 */
package org.renvano.ignite.migrationtools.adapter.internal.mapper.converters;

import org.apache.ignite3.table.mapper.TypeConverter;
import org.jetbrains.annotations.Nullable;

public interface TypeConverterFactory {
    /**
     * Null means no converter is offered for this pair.
     */
    @Nullable
    <ObjectT, ColumnT> TypeConverter<? extends ObjectT, ? extends ColumnT> converterFor(Class<ObjectT> objectClass,  Class<ColumnT> columnClass);
}
