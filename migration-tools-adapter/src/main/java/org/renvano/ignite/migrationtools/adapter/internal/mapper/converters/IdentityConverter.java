package org.renvano.ignite.migrationtools.adapter.internal.mapper.converters;

import org.apache.ignite3.table.mapper.TypeConverter;

/**
 * Leaves values as they are, for columns whose type is the field's.
 */
public class IdentityConverter implements TypeConverter<Object, Object> {
    public static final IdentityConverter INSTANCE = new IdentityConverter();

    @Override
    public Object toColumnType(Object obj) {
        return obj;
    }

    @Override
    public Object toObjectType(Object data) {
        return data;
    }
}
