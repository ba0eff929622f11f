package org.renvano.ignite.migrationtools.adapter.internal.converters;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.ignite3.table.mapper.TypeConverter;

/**
 * Stores a list or an array in a VARBINARY column as JSON, and reads it back as the target type.
 *
 * @param <T> Target type.
 */
public class JsonBytesTypeConverter<T> implements TypeConverter<T, byte[]> {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Class<T> targetType;

    public JsonBytesTypeConverter(Class<T> targetType) {
        this.targetType = targetType;
    }

    @Override
    public byte[] toColumnType(T obj) throws Exception {
        return MAPPER.writeValueAsBytes(obj);
    }

    @Override
    public T toObjectType(byte[] data) throws Exception {
        return data == null ? null : MAPPER.readValue(data, this.targetType);
    }
}
