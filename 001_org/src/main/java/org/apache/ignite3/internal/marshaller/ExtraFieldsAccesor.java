package org.apache.ignite3.internal.marshaller;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Stores every field that has no column of its own as one JSON object in a single byte column,
 * keyed by the names in unmappedFields.
 */
public class ExtraFieldsAccesor extends FieldAccessor {
    private final Map<Field, String> unmappedFields;

    private final ObjectMapper objectMapper;

    public ExtraFieldsAccesor(Map<Field, String> unmappedFields, int colIdx, BinaryMode mode) {
        super(colIdx, mode);
        this.unmappedFields = unmappedFields;

        this.objectMapper = new ObjectMapper();
        // When values are read back, property names inside nested objects are matched ignoring
        // case.
        this.objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        // Serialize fields directly, regardless of their visibility.
        this.objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
    }

    @Override
    void write0(MarshallerWriter writer, @Nullable Object o) throws Exception {
        var values = new HashMap<String, Object>();
        for (var entry : this.unmappedFields.entrySet()) {
            Field field = entry.getKey();
            String fieldName = entry.getValue();
            Object val = FieldUtils.readField(field, o);
            values.put(fieldName, val);
        }

        // The whole map goes out as one blob, so every unmapped field is rewritten on each write.
        byte[] data = this.objectMapper.writeValueAsBytes(values);
        writer.writeBytes(data);
    }

    @Override
    void read0(MarshallerReader reader, Object o) throws Exception {
        byte[] bytes = reader.readBytes();
        JsonNode root = objectMapper.readTree(bytes);

        for (var entry : this.unmappedFields.entrySet()) {
            Field field = entry.getKey();
            String fieldName = entry.getValue();
            // Each value is decoded as its field's declared type, so nested objects come back
            // typed rather than as maps.
            ObjectReader nodeReader = this.objectMapper.readerFor(field.getType());
            JsonNode fieldNode = root.get(fieldName);
            Object val;
            // A name missing from the stored JSON sets the field to null instead of failing the
            // read.
            if (fieldNode != null) {
                val = nodeReader.readValue(fieldNode);
            } else {
                val = null;
            }
            FieldUtils.writeField(field, o, val);
        }
    }

    @Override
    Object value(Object o) {
        throw new NotImplementedException();
    }
}
