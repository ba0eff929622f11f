/*
 * Converters are built per call from the NUMBERS table, one function for each direction, with
 * nothing cached between calls.
 */
package org.renvano.ignite.migrationtools.adapter.internal.mapper.converters;

import java.math.BigDecimal;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.ClassUtils;
import org.apache.ignite3.table.mapper.TypeConverter;
import org.jetbrains.annotations.Nullable;

/**
 * Converters for field and column type pairs: a field whose type, boxed, is the column's needs none;
 * a numeric field in a column of another numeric type is converted; other pairs have no converter.
 */
public class StaticTypeConverterFactory implements TypeConverterFactory {
    public static final StaticTypeConverterFactory DEFAULT_INSTANCE = new StaticTypeConverterFactory();

    /**
     * Each entry turns any Number into the key's type using the standard Number methods, so
     * narrowing truncates or wraps: 300 as Byte gives 44, 1.9 as Integer gives 1, and BigDecimal
     * goes through toString, so a Double 0.1 becomes 0.1.
     */
    private static final Map<Class<?>, Function<Number, Object>> NUMBERS = Map.of(
            Byte.class, Number::byteValue,
            Short.class, Number::shortValue,
            Integer.class, Number::intValue,
            Long.class, Number::longValue,
            Float.class, Number::floatValue,
            Double.class, Number::doubleValue,
            BigDecimal.class, n -> new BigDecimal(n.toString()));

    @Override
    public <ObjectT, ColumnT> @Nullable TypeConverter<? extends ObjectT, ? extends ColumnT> converterFor(Class<ObjectT> objectClass,
            Class<ColumnT> columnClass) {
        // Boxing lets a field of type int and one of type Integer both match the Integer entry;
        // the column class is looked up as given.
        Class<?> boxed = ClassUtils.primitiveToWrapper(objectClass);
        // Null when the types already agree, e.g. an int field with an Integer column, or when
        // either side is not a numeric type in the table.
        if (boxed == columnClass || !NUMBERS.containsKey(boxed) || !NUMBERS.containsKey(columnClass)) {
            return null;
        }
        Function<Number, Object> toColumn = NUMBERS.get(columnClass);
        Function<Number, Object> toObject = NUMBERS.get(boxed);
        // The converter works on Number on both sides and is cast raw to the generic types the
        // caller asked for.
        return (TypeConverter) new TypeConverter<Number, Number>() {
            @Override
            public Number toColumnType(Number obj) {
                // Null passes through unchanged in both directions instead of reaching the Number
                // methods.
                return obj == null ? null : (Number) toColumn.apply(obj);
            }

            @Override
            public Number toObjectType(Number data) {
                return data == null ? null : (Number) toObject.apply(data);
            }
        };
    }
}
