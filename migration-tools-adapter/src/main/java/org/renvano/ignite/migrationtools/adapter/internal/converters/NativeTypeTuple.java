package org.renvano.ignite.migrationtools.adapter.internal.converters;

import org.apache.ignite3.table.Tuple;
import org.renvano.ignite.migrationtools.adapter.converters.TypeConverter;

/**
 * A value of a natively supported type as the one column of a tuple.
 *
 * @param <T> Value type.
 */
public class NativeTypeTuple<T> implements TypeConverter<Tuple, T> {
    private final String columnName;

    public NativeTypeTuple(String columnName) {
        this.columnName = columnName;
    }

    @Override
    public T apply(Tuple tuple) {
        return tuple == null ? null : tuple.value(this.columnName);
    }

    @Override
    public Tuple revert(T value) {
        return Tuple.create(1).set(this.columnName, value);
    }
}
