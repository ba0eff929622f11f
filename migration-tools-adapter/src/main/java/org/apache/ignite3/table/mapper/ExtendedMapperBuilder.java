/*
 * Builds a Mapper for a target class around a MapperBuilder, with optional extra fields and an
 * optional object factory. create first tries a normal MapperBuilder. If that rejects the class
 * for lacking a default constructor and the caller allows it, create builds one for Object, sets
 * its targetType field to the class through reflection, and adds an UnsafeObjectFactory. build
 * wraps the base PojoMapper in an ExtendedPojoMapper only when extra fields are enabled or a
 * factory exists.
 */
package org.apache.ignite3.table.mapper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.apache.ignite3.internal.util.Factory;
import org.renvano.ignite.migrationtools.adapter.internal.mapper.ExtendedPojoMapper;
import org.renvano.ignite.migrationtools.adapter.internal.mapper.UnsafeObjectFactory;
import org.jetbrains.annotations.Nullable;

/**
 * Extended mapper builder.
 *
 * @param <T> Mapped class.
 */
public class ExtendedMapperBuilder<T> {
    /**
     * Resolved once at class load, so a MapperBuilder without a declared targetType field makes
     * this class fail to initialize.
     */
    private static final Field targetTypeField;

    static {
        try {
            targetTypeField = MapperBuilder.class.getDeclaredField("targetType");
            targetTypeField.setAccessible(true);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    private final MapperBuilder<T> builder;

    @Nullable
    private final Factory<T> factory;

    private final Map<Field, String> extraFields;

    /**
     * Starts false, so fields added through mapExtraField reach the mapper only after this is
     * enabled or when a factory is set.
     */
    private boolean withExtraFields;

    private ExtendedMapperBuilder(MapperBuilder<T> builder, Factory<T> factory) {
        this.builder = builder;
        this.factory = factory;
        this.extraFields = new HashMap<>();
    }

    public MapperBuilder<T> map(String fieldName, String columnName, String... fieldColumnPairs) {
        return this.builder.map(fieldName, columnName, fieldColumnPairs);
    }

    public <ObjectT, ColumnT> MapperBuilder<T> map(
            String fieldName, String columnName, TypeConverter<ObjectT, ColumnT> converter) {
        return this.builder.map(fieldName, columnName, converter);
    }

    public ExtendedMapperBuilder<T> mapExtraField(Field field) {
        // Keyed by the Field itself, so adding one field twice leaves a single entry.
        this.extraFields.put(field, field.getName());
        return this;
    }

    public ExtendedMapperBuilder<T> enableExtraFields(boolean val) {
        this.withExtraFields = val;
        return this;
    }

    public Mapper<T> build() {
        // The cast assumes the inner builder always produces a PojoMapper.
        PojoMapper<T> baseMapper = (PojoMapper<T>) this.builder.build();
        if (this.withExtraFields || this.factory != null) {
            return new ExtendedPojoMapper<>(baseMapper, this.extraFields, this.factory);
        } else {
            return baseMapper;
        }
    }

    public static <T> ExtendedMapperBuilder<T> create(Class<T> targetCls, boolean allowMissingDfltConstructor) {
        try {
            var builder = new MapperBuilder<>(targetCls);
            return new ExtendedMapperBuilder<>(builder, null);
        } catch (IllegalArgumentException e) {
            // Only this exact message is recovered from; any other IllegalArgumentException, or a
            // false flag, is rethrown.
            if (allowMissingDfltConstructor
                    && e.getMessage().equals("Class must have default constructor: " + targetCls.getName())) {
                // Object passes the constructor check, so the real target type can be put in
                // afterwards.
                MapperBuilder<T> tmpBuilder = new MapperBuilder(Object.class);
                try {
                    // We need to do this hack, because otherwise we cannot get around the created pojo mapper not accepting non-default ctors
                    targetTypeField.set(tmpBuilder, targetCls);
                } catch (IllegalAccessException ex) {
                    throw new RuntimeException("Unexpected fatal exception", ex);
                }

                // A non-null factory makes build always return an ExtendedPojoMapper for this
                // builder.
                return new ExtendedMapperBuilder<>(tmpBuilder, new UnsafeObjectFactory<>(targetCls));
            } else {
                throw e;
            }
        }
    }
}
