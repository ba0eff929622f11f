/*
 * Wraps an Ignite 3 SQL result set as a fields query cursor whose rows are lists of column values.
 * The constructor fixes the column names and picks one converter per column, looked up by name,
 * with the identity converter as the fallback. The iterator reads rows straight from the
 * underlying result set, so iteration and getAll consume the same single pass. For results without
 * a row set, the iterator is empty and the metadata methods throw.
 */
package org.renvano.ignite.migrationtools.adapter.internal.sql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import org.apache.ignite.cache.query.FieldsQueryCursor;
import org.apache.ignite3.sql.ColumnMetadata;
import org.apache.ignite3.sql.ResultSet;
import org.apache.ignite3.sql.SqlRow;
import org.apache.ignite3.table.mapper.TypeConverter;
import org.renvano.ignite.migrationtools.adapter.internal.mapper.converters.IdentityConverter;

public class FieldsQueryCursorImpl implements FieldsQueryCursor<List<?>> {
    private final ResultSet<SqlRow> results;
    private final String[] colNames;
    private final TypeConverter[] converters;

    public FieldsQueryCursorImpl(ResultSet<SqlRow> results, Function<String, TypeConverter<?, ?>> fieldConverter) {
        this.results = results;

        if (results.hasRowSet()) {
            var columnsMeta = results.metadata().columns();
            int nColumns = columnsMeta.size();

            this.colNames = new String[nColumns];
            this.converters = new TypeConverter[nColumns];

            for (int i = 0; i < nColumns; i++) {
                ColumnMetadata colMeta = columnsMeta.get(i);
                // The lookup function may return null for columns that need no conversion.
                TypeConverter<?, ?> converter = fieldConverter.apply(colMeta.name());

                this.colNames[i] = colMeta.name();
                this.converters[i] = converter != null ? converter : IdentityConverter.INSTANCE;
            }
        } else {
            this.colNames = new String[0];
            this.converters = new TypeConverter[0];
        }
    }

    @Override
    public String getFieldName(int idx) {
        if (!this.results.hasRowSet()) {
            throw new UnsupportedOperationException("Cannot getFieldName on an empty result set.");
        }

        // An index outside the column range throws ArrayIndexOutOfBoundsException.
        return this.colNames[idx];
    }

    @Override
    public int getColumnsCount() {
        if (!this.results.hasRowSet()) {
            throw new UnsupportedOperationException("Cannot getColumnsCount on an empty result set.");
        }

        return this.colNames.length;
    }

    @Override
    public List<List<?>> getAll() {
        List<List<?>> ret = new ArrayList<>();
        // Drains the shared result set, so a second call or a later iteration finds no rows left.
        for (var row : this) {
            ret.add(row);
        }
        return ret;
    }

    @Override
    public void close() {
        this.results.close();
    }

    @Override
    public Iterator<List<?>> iterator() {

        if (!this.results.hasRowSet()) {
            return Collections.emptyIterator();
        }

        // Safe to call here because the row-set check above already passed.
        final int expectedSize = this.getColumnsCount();

        return new Iterator<>() {
            @Override
            public boolean hasNext() {
                return results.hasNext();
            }

            @Override
            public List<?> next() {
                SqlRow row = results.next();
                List<Object> retList = new ArrayList<>(expectedSize);

                for (int i = 0; i < expectedSize; i++) {
                    // Values are read by position, matching the order of colNames and converters
                    // taken from the metadata.
                    Object o = row.value(i);
                    try {
                        @SuppressWarnings("unchecked")
                        Object t = o != null ? converters[i].toObjectType(o) : null;
                        retList.add(t);
                    } catch (Exception ex) {
                        // Wrapped because Iterator.next cannot throw checked exceptions; one
                        // failed conversion aborts the whole row.
                        throw new RuntimeException(ex);
                    }
                }

                return retList;
            }
        };
    }
}
