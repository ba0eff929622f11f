/*
 * Checks that the JSON column mapper built for a collection or array type targets that type, reads
 * the "VAL" column and converts through JSON bytes. The parameterized test pushes each sample
 * value through a serialize-then-parse round trip, and a second test decodes hand-written JSON
 * text directly.
 */
package org.renvano.ignite.migrationtools.adapter.internal.mapper;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.renvano.ignite.migrationtools.adapter.internal.converters.JsonBytesTypeConverter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class MapperUtilsTest {

    /**
     * Each pair gives a declared type and a matching sample value: a List, a primitive int array
     * and a String array.
     */
    static List<Arguments> testJsonMapperForCollectionTypeArgs() {
        return List.of(
                Arguments.of(List.class, List.of(1, 20, 50)),
                Arguments.of(int[].class, new int[] {123, 432, 1}),
                Arguments.of(String[].class, new String[] {"123", "432", "1"})
        );
    }

    @ParameterizedTest
    @MethodSource("testJsonMapperForCollectionTypeArgs")
    <T> void testJsonMapperForCollectionType(Class<T> collectionType, T collection) throws Exception {
        var mapper = MapperUtils.createJsonColumnMapper(collectionType);

        assertThat(mapper.targetType()).isEqualTo(collectionType);
        assertThat(mapper.mappedColumn()).isEqualTo("VAL");
        assertThat(mapper.converter()).isInstanceOf(JsonBytesTypeConverter.class);

        JsonBytesTypeConverter<T> converter = (JsonBytesTypeConverter<T>) mapper.converter();

        // Encoding and then decoding must give back a value equal to the input; AssertJ compares
        // arrays by content.
        byte[] data = converter.toColumnType(collection);
        var actual = converter.toObjectType(data);
        assertThat(actual).isEqualTo(collection);
    }

    @Test
    void readData() throws Exception {
        // JSON text with spaces after commas; decoding into a raw List must yield 1, 3 and 5 in
        // that order.
        byte[] arrData = "[1, 3, 5]".getBytes(StandardCharsets.UTF_8);
        JsonBytesTypeConverter<List> converter = new JsonBytesTypeConverter<>(List.class);
        var col = converter.toObjectType(arrData);

        assertThat(col).containsExactly(1, 3, 5);
    }
}
