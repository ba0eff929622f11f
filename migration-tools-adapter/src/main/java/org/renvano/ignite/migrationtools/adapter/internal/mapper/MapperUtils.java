/*
 * Builds Ignite 3 table mappers that bind a Java class to the columns of one tuple part of a
 * client schema. A class the mapper API supports natively maps to the part's single column; an
 * array, a collection or plain Object is stored as JSON bytes in the part's first column; any
 * other class is mapped field by field, with converters from a TypeConverterFactory. Columns are
 * matched to fields through a caller-supplied column-to-field name map. The two flags decide
 * whether a class may lack a default constructor and whether fields without a column go into the
 * "__EXTRA__" column.
 */
package org.renvano.ignite.migrationtools.adapter.internal.mapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.ignite.migrationtools.types.InspectedField;
import org.apache.ignite.migrationtools.types.TypeInspector;
import org.apache.ignite3.internal.client.proto.TuplePart;
import org.apache.ignite3.internal.client.table.ClientColumn;
import org.apache.ignite3.internal.client.table.ClientSchema;
import org.apache.ignite3.table.mapper.ExtendedMapperBuilder;
import org.apache.ignite3.table.mapper.Mapper;
import org.apache.ignite3.table.mapper.MapperBuilder;
import org.apache.ignite3.table.mapper.OneColumnMapper;
import org.apache.ignite3.table.mapper.TypeConverter;
import org.renvano.ignite.migrationtools.adapter.internal.converters.JsonBytesTypeConverter;
import org.renvano.ignite.migrationtools.adapter.internal.mapper.converters.StaticTypeConverterFactory;
import org.renvano.ignite.migrationtools.adapter.internal.mapper.converters.TypeConverterFactory;
import org.renvano.ignite.migrationtools.adapter.internal.mapper.exceptions.UnableToCreateMapperException;
import org.jetbrains.annotations.Nullable;

public class MapperUtils {
    /**
     * Non-public (Class, column name, TypeConverter) constructor of OneColumnMapperImpl, used by
     * createJsonColumnMapper to bind a type to one column with a custom converter.
     */
    private static final Constructor<OneColumnMapper<?>> ONE_COLUMN_MAPPER_CONSTRUCTOR;
    private static final Method GET_COLUMN_TO_FIELD_MAPPING;

    static {
        // If the reflective lookups fail, the RuntimeException aborts class initialization, so
        // every later use of MapperUtils fails as well.
        try {
            Class<OneColumnMapper<?>> oneColumnMapperCls = (Class<OneColumnMapper<?>>) Class.forName("org.apache.ignite3.table.mapper.OneColumnMapperImpl");
            ONE_COLUMN_MAPPER_CONSTRUCTOR = oneColumnMapperCls.getDeclaredConstructor(Class.class, String.class, TypeConverter.class);
            ONE_COLUMN_MAPPER_CONSTRUCTOR.setAccessible(true);

            GET_COLUMN_TO_FIELD_MAPPING = MapperBuilder.class.getDeclaredMethod("getColumnToFieldMapping", Field.class);
            GET_COLUMN_TO_FIELD_MAPPING.setAccessible(true);
        } catch (NoSuchMethodException | ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private final TypeConverterFactory typeConverterFactory;
    private final boolean allowExtraFields;
    /**
     * Passed to ExtendedMapperBuilder.create, so the builder can accept classes without a
     * no-argument constructor.
     */
    private final boolean allowMissingDfltConstructor;

    public MapperUtils(boolean allowExtraFields, boolean allowMissingDfltConstructor) {
        // Uses StaticTypeConverterFactory.DEFAULT_INSTANCE for the converters.
        this(StaticTypeConverterFactory.DEFAULT_INSTANCE, allowExtraFields, allowMissingDfltConstructor);
    }

    public MapperUtils(TypeConverterFactory typeConverterFactory, boolean allowExtraFields, boolean allowMissingDfltConstructor) {
        this.typeConverterFactory = typeConverterFactory;
        this.allowExtraFields = allowExtraFields;
        this.allowMissingDfltConstructor = allowMissingDfltConstructor;
    }

    public boolean allowsExtraFields() {
        return this.allowExtraFields;
    }

    public boolean allowsMissingDfltConstructor() {
        return this.allowMissingDfltConstructor;
    }

    /**
     * Keys of columnToFieldNameMapping are column names, matched case-insensitively; values are
     * the exact Java field names.
     */
    public Mapper<?> createMapper(
            ClientSchema latestSchema,
            Class<?> klass,
            TuplePart tuplePart,
            Map<String, String> columnToFieldNameMapping) throws UnableToCreateMapperException {

        // Check first if the class is a natively supported type.
        if (Mapper.nativelySupported(klass)) {
            var columns = latestSchema.columns(tuplePart);
            // The assert only runs with assertions enabled; otherwise a part with several columns
            // silently maps to the first one, e.g. Integer with a key part "ID" gives
            // Mapper.of(Integer.class, "ID").
            assert columns.length == 1;
            return Mapper.of(klass, columns[0].name());
        }

        if (klass.isArray() || Collection.class.isAssignableFrom(klass) || klass == Object.class) {
            return createJsonColumnMapper(klass, latestSchema.columns(tuplePart)[0].name());
        }

        var builder = ExtendedMapperBuilder.create(klass, allowMissingDfltConstructor);
        boolean schemaHasExtraColumn = false;

        // The inspected fields act as a worklist: each matched field is removed, so whatever is
        // left afterwards has no matching column.
        var inspectedFields = TypeInspector.inspectType(klass);
        for (ClientColumn c : latestSchema.columns(tuplePart)) {
            // The "__EXTRA__" column never maps to a field of its own; it only switches
            // extra-field support on for the builder.
            if ("__EXTRA__".equals(c.name())) {
                schemaHasExtraColumn = true;
                builder.enableExtraFields(true);
                continue;
            }

            // If several keys differ only by case, the first in the map's iteration order wins;
            // for example, column "NAME" with mapping {"name" -> "fullName"} resolves to
            // "fullName".
            String fieldName = columnToFieldNameMapping.entrySet().stream()
                    .filter(e -> e.getKey().equalsIgnoreCase(c.name()))
                    .map(Map.Entry::getValue)
                    .findFirst()
                    .orElseThrow(() -> new UnableToCreateMapperException("Could not find fieldname mapping for column '" + c.name() + "' in " + columnToFieldNameMapping.keySet()));

            // Evict the field from the inspected list
            InspectedField field = null;
            var it = inspectedFields.iterator();
            // The loop does not stop at the first match: it removes every entry with this name and
            // keeps the last one.
            while (it.hasNext()) {
                var curr = it.next();
                if (fieldName.equals(curr.fieldName())) {
                    field = curr;
                    it.remove();
                }
            }

            if (field == null) {
                throw new UnableToCreateMapperException("Inspection did not find field with name:" + fieldName);
            }

            assert field != null : "Column should always exist";
            Class<?> fieldType;
            try {
                fieldType = Class.forName(field.typeName());
            } catch (ClassNotFoundException e) {
                throw new UnableToCreateMapperException("Could not find class(" + field.typeName() + ") for field: " + field.fieldName(), e);
            }

            Class<?> columnType = c.type().javaClass();

            // A converter is used only when the factory returns one for this field/column type
            // pair; otherwise the builder's default mapping for the pair applies.
            @Nullable
            TypeConverter<?, ?> converter = typeConverterFactory.converterFor(fieldType, columnType);
            if (converter != null) {
                builder.map(fieldName, c.name(), converter);
            } else {
                builder.map(fieldName, c.name());
            }
        }

        // Leftover fields are mapped as extra fields only when the flag is set and the schema has
        // "__EXTRA__"; in every other case they are left unmapped without any error.
        if (!inspectedFields.isEmpty() && this.allowExtraFields && schemaHasExtraColumn) {
            for (InspectedField inspectedField : inspectedFields) {
                @Nullable String fieldName = inspectedField.fieldName();
                assert fieldName != null;
                @Nullable Field f = findDeclaredFieldInHierarchy(klass, fieldName);
                if (f == null) {
                    throw new UnableToCreateMapperException(
                        String.format("Could not find mapped field on type (%s): %s", klass.getName(), fieldName));
                }
                // Needed so the builder can read and write private fields through reflection.
                f.setAccessible(true);

                //TODO: Missing field converter.
                builder.mapExtraField(f);
            }
        }

        return builder.build();
    }

    @Nullable
    private static Field findDeclaredFieldInHierarchy(Class<?> klass, String fieldName) {
        @Nullable Field field = null;
        Class<?> currentType = klass;
        do {
            try {
                field = currentType.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                // Not declared here, try the superclass.
            }
            currentType = currentType.getSuperclass();
        } while (field == null && currentType != Object.class && currentType != null);

        return field;
    }

    private static class NullConverter implements TypeConverter<Object, Object> {
        @Override
        public Object toColumnType(Object o) throws Exception {
            return null;
        }

        @Override
        public Object toObjectType(Object o) throws Exception {
            return null;
        }
    }

    public static <T> OneColumnMapper<T> createJsonColumnMapper(Class<T> targetType) {
        // Uses "VAL" as the column name.
        return createJsonColumnMapper(targetType, "VAL");
    }

    private static <T> OneColumnMapper<T> createJsonColumnMapper(Class<T> targetType, String columnName) {
        try {
            // The column holds the value as JSON bytes through JsonBytesTypeConverter; any
            // reflective failure is rethrown unchecked.
            return (OneColumnMapper<T>) ONE_COLUMN_MAPPER_CONSTRUCTOR.newInstance(targetType, columnName, new JsonBytesTypeConverter<>(targetType));
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
}
