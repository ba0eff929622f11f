/*
 * Replaces the table client's marshaller provider so that objects mapped by ExtendedPojoMapper are
 * written and read through accessors built here, while every other mapper falls through to the
 * inherited reflection marshallers. install must run on the tables object before tables are opened
 * with such mappers. Each of the four get methods then checks the mapper type and, for the
 * extended mapper, builds one accessor per column with create. Final fields and the __EXTRA__
 * column get their own accessors.
 */
package org.apache.ignite3.internal.marshaller;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.ignite3.internal.util.Factory;
import org.apache.ignite3.internal.util.ObjectFactory;
import org.apache.ignite3.table.IgniteTables;
import org.apache.ignite3.table.mapper.Mapper;
import org.apache.ignite3.table.mapper.TypeConverter;
import org.renvano.ignite.migrationtools.adapter.internal.mapper.ExtendedPojoMapper;
import org.jetbrains.annotations.Nullable;

/**
 * The client's marshaller provider, extended with ExtendedPojoMapper: its __EXTRA__ column is
 * written and read through ExtraFieldsAccessor, and its objects are created by its factory. Other
 * mappers get the client's own marshallers.
 */
public class ExtendedMarshallersProvider extends ReflectionMarshallersProvider {
    /**
     * Puts this provider in the place of the one the client made, so the tables it opens from now
     * on use it.
     */
    public static void install(IgniteTables tables) {
        try {
            // getDeclaredField looks only at the exact runtime class of tables, not at its
            // superclasses, so an IgniteTables implementation without this field fails here.
            Field field = tables.getClass().getDeclaredField("marshallers");
            field.setAccessible(true);
            // Calling install a second time leaves the provider already installed in place.
            if (!(field.get(tables) instanceof ExtendedMarshallersProvider)) {
                field.set(tables, new ExtendedMarshallersProvider());
            }
        } catch (ReflectiveOperationException e) {
            // A missing field and refused access both become this unchecked exception.
            throw new IllegalStateException("Could not install the extended marshallers", e);
        }
    }

    @Override
    public Marshaller getKeysMarshaller(MarshallerSchema schema, Mapper<?> mapper, boolean requireAllFields, boolean allowUnmappedFields) {
        // For the extended mapper, requireAllFields and allowUnmappedFields are not consulted.
        // Columns without a field simply get a no-op accessor.
        return mapper instanceof ExtendedPojoMapper
                ? create(schema.keys(), (ExtendedPojoMapper<?>) mapper)
                : super.getKeysMarshaller(schema, mapper, requireAllFields, allowUnmappedFields);
    }

    @Override
    public Marshaller getValuesMarshaller(MarshallerSchema schema, Mapper<?> mapper, boolean requireAllFields, boolean allowUnmappedFields) {
        return mapper instanceof ExtendedPojoMapper
                ? create(schema.values(), (ExtendedPojoMapper<?>) mapper)
                : super.getValuesMarshaller(schema, mapper, requireAllFields, allowUnmappedFields);
    }

    @Override
    public Marshaller getRowMarshaller(MarshallerSchema schema, Mapper<?> mapper, boolean requireAllFields, boolean allowUnmappedFields) {
        return mapper instanceof ExtendedPojoMapper
                ? create(schema.row(), (ExtendedPojoMapper<?>) mapper)
                : super.getRowMarshaller(schema, mapper, requireAllFields, allowUnmappedFields);
    }

    @Override
    public Marshaller getMarshaller(MarshallerColumn[] columns, Mapper<?> mapper, boolean requireAllFields, boolean allowUnmappedFields) {
        return mapper instanceof ExtendedPojoMapper
                ? create(columns, (ExtendedPojoMapper<?>) mapper)
                : super.getMarshaller(columns, mapper, requireAllFields, allowUnmappedFields);
    }

    private static Marshaller create(MarshallerColumn[] cols, ExtendedPojoMapper<?> mapper) {
        // accessors[i] serves column i, which is the index that value and writeField receive as
        // fldIdx.
        FieldAccessor[] accessors = new FieldAccessor[cols.length];
        for (int i = 0; i < cols.length; i++) {
            MarshallerColumn col = cols[i];
            String fieldName = mapper.fieldForColumn(col.name());
            // The column name is tested before fieldName is used, so __EXTRA__ always gets the
            // extra-fields accessor even if the mapper also maps that column to a field.
            if ("__EXTRA__".equals(col.name())) {
                accessors[i] = new ExtraFieldsAccessor(mapper.extraFields(), i, col.type());
            } else if (fieldName == null) {
                accessors[i] = FieldAccessor.noopAccessor(col);
            } else {
                accessors[i] = FieldAccessor.create(mapper.targetType(), fieldName, col, i, mapper.converterForColumn(col.name()));
                // With forceAccess true, the field is found in superclasses too and is made
                // accessible, which the later field.set on a final field depends on.
                Field field = FieldUtils.getField(mapper.targetType(), fieldName, true);
                if (Modifier.isFinal(field.getModifiers())) {
                    accessors[i] = finalFieldAccessor(accessors[i], field, col, i, mapper.converterForColumn(col.name()));
                }
            }
        }
        // Without a mapper factory, instances are created from the target type by ObjectFactory.
        Factory<?> factory = mapper.factory() != null ? mapper.factory() : new ObjectFactory<>(mapper.targetType());
        return new Marshaller() {
            @Override
            public @Nullable Object value(Object obj, int fldIdx) {
                return accessors[fldIdx].value(obj);
            }

            @Override
            public Object readObject(MarshallerReader reader, @Nullable Object target) {
                // A non-null target is filled in place and returned. Otherwise a new instance is
                // created before the accessors run in column order.
                Object obj = target == null ? factory.create() : target;
                for (FieldAccessor accessor : accessors) {
                    accessor.read(reader, obj);
                }
                return obj;
            }

            @Override
            public void writeObject(@Nullable Object obj, MarshallerWriter writer) {
                for (FieldAccessor accessor : accessors) {
                    accessor.write(writer, obj);
                }
            }

            @Override
            public void writeField(@Nullable Object obj, MarshallerWriter writer, int fldIdx) {
                accessors[fldIdx].write(writer, obj);
            }
        };
    }

    /**
     * The client's accessor of a final field, whose VarHandle cannot write it, with reads that set
     * the field through reflection instead.
     */
    private static FieldAccessor finalFieldAccessor(FieldAccessor accessor, Field field, MarshallerColumn col, int colIdx,
            @Nullable TypeConverter<Object, Object> converter) {
        return new FieldAccessor(colIdx, col.type(), col.scale()) {
            @Override
            void write0(MarshallerWriter writer, Object obj) throws Exception {
                accessor.write0(writer, obj);
            }

            @Override
            void read0(MarshallerReader reader, Object obj) throws Exception {
                // The column is read as a reference value and passed through the column's
                // converter, if there is one, before the reflective write. Writes and value still
                // go through the wrapped accessor.
                Object value = readRefValue(reader);
                field.set(obj, converter == null ? value : converter.toObjectType(value));
            }

            @Override
            Object value(Object obj) {
                return accessor.value(obj);
            }
        };
    }
}
