/*
 * Stores the fields of an object that have no matching column as one JSON document in a single
 * byte column, and restores them from it. The unmappedFields map is shared by write0 and read0, so
 * both directions use the same field-to-key pairs. write0 reads each field reflectively into a
 * name-keyed map and writes it as JSON bytes; read0 parses those bytes and writes each field back,
 * converting the JSON value to the field's declared type. The single-value operations read, value
 * and set are not supported.
 */
package org.apache.ignite3.internal.marshaller;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.jetbrains.annotations.Nullable;

public class ExtraFieldsAccessor extends FieldAccessor {

    /**
     * Maps each field to the JSON key it is stored under; if two fields share a key, write0 keeps
     * whichever is put last.
     */
    private final Map<Field, String> unmappedFields;

    private final ObjectMapper objectMapper;

    public ExtraFieldsAccessor(Map<Field, String> unmappedFields, int colIdx, BinaryMode mode) {
        super(colIdx, mode);
        this.unmappedFields = unmappedFields;
        this.objectMapper = new ObjectMapper();
        // JavaTimeModule lets java.time values in these fields be written and read, and ANY field
        // visibility lets nested objects be handled through their fields even without getters.
        this.objectMapper.registerModule(new JavaTimeModule());
        this.objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        this.objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
    }

    void write0(MarshallerWriter writer, @Nullable Object o) throws Exception {
        // A HashMap gives no fixed key order in the JSON; for fields a=1 and b="x" the bytes may
        // be {"a":1,"b":"x"} or {"b":"x","a":1}.
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<Field, String> entry : this.unmappedFields.entrySet()) {
            Field field = entry.getKey();
            String fieldName = entry.getValue();
            values.put(fieldName, FieldUtils.readField(field, o));
        }

        writer.writeBytes(this.objectMapper.writeValueAsBytes(values));
    }

    Object read(MarshallerReader marshallerReader) {
        // Values are only restored into an existing object through read0.
        throw new NotImplementedException();
    }

    void read0(MarshallerReader reader, Object o) {
        try {
            byte[] bytes = reader.readBytes();
            // A column with no value reads as stored JSON that holds no name.
            JsonNode root = bytes != null ? this.objectMapper.readTree(bytes) : this.objectMapper.createObjectNode();

            for (Map.Entry<Field, String> entry : this.unmappedFields.entrySet()) {
                Field field = entry.getKey();
                String fieldName = entry.getValue();
                // A reader is built per field from its declared type, so each JSON node becomes an
                // instance of that type.
                ObjectReader nodeReader = this.objectMapper.readerFor(field.getType());
                JsonNode fieldNode = root.get(fieldName);
                Object val;
                // A key missing from the JSON sets the field to null instead of leaving its
                // current value.
                if (fieldNode != null) {
                    val = nodeReader.readValue(fieldNode);
                } else {
                    val = null;
                }
                FieldUtils.writeField(field, o, val);
            }
        } catch (IOException | IllegalAccessException e) {
            // Parse and reflection failures are rethrown unchecked, with the cause kept.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    Object value(Object o) {
        // One accessor spans many fields, so it has no single value to get or set.
        throw new NotImplementedException();
    }

    void set(Object o, Object val) {
        throw new NotImplementedException();
    }
}
