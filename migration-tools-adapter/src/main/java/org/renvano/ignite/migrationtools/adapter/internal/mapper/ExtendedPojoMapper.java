package org.renvano.ignite.migrationtools.adapter.internal.mapper;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import org.apache.ignite3.internal.util.Factory;
import org.apache.ignite3.table.mapper.PojoMapper;
import org.apache.ignite3.table.mapper.TypeConverter;
import org.jetbrains.annotations.Nullable;

/**
 * A POJO mapper that also carries the fields kept in the __EXTRA__ column and, for classes without a
 * default constructor, the factory that creates instances. ExtendedMarshallersProvider builds the
 * marshaller that uses them.
 *
 * @param <T> Mapped class.
 */
public class ExtendedPojoMapper<T> implements PojoMapper<T> {
    private final PojoMapper<T> base;

    private final Map<Field, String> extraFields;

    @Nullable
    private final Factory<T> factory;

    public ExtendedPojoMapper(PojoMapper<T> base, Map<Field, String> extraFields, @Nullable Factory<T> factory) {
        this.base = base;
        this.extraFields = extraFields;
        this.factory = factory;
    }

    public Map<Field, String> extraFields() {
        return this.extraFields;
    }

    public @Nullable Factory<T> factory() {
        return this.factory;
    }

    @Override
    public Class<T> targetType() {
        return this.base.targetType();
    }

    @Override
    public @Nullable String fieldForColumn(String columnName) {
        return this.base.fieldForColumn(columnName);
    }

    @Override
    public Collection<String> fields() {
        return this.base.fields();
    }

    @Override
    public <FieldT, ColumnT> TypeConverter<FieldT, ColumnT> converterForColumn(String columnName) {
        return this.base.converterForColumn(columnName);
    }
}
