package org.renvano.ignite.migrationtools.adapter.internal.sql;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.ignite.cache.query.FieldsQueryCursor;
import org.apache.ignite3.sql.ResultSet;
import org.apache.ignite3.sql.SqlRow;
import org.jetbrains.annotations.NotNull;

/**
 * Presents a DML result as one row with one column, named affectedRows, that holds the affected
 * row count.
 */
public class AffectedRowsFieldsQueryCursorImpl implements FieldsQueryCursor<java.util.List<?>> {
    private final ResultSet<SqlRow> results;

    public AffectedRowsFieldsQueryCursorImpl(ResultSet<SqlRow> results) {
        this.results = results;
    }

    @Override public String getFieldName(int i) {
        if (i != 0)
            throw new UnsupportedOperationException("Result set has only one column");

        return "affectedRows";

    }

    @Override public int getColumnsCount() {
        return 1;
    }

    @Override public java.util.List<java.util.List<?>> getAll() {
        // Each call reads affectedRows again and builds a new list. The result set's rows are
        // never iterated.
        return Collections.singletonList((List<?>)Collections.singletonList(this.results.affectedRows()));
    }

    @Override public void close() {
        this.results.close();
    }

    @NotNull @Override public Iterator<List<?>> iterator() {
        return getAll().iterator();
    }
}
