/*
 * Presents the outcome of a statement that returns no rows, such as DML, as a cursor with one
 * column "affectedRows" and a single row holding the count from the result set. The row is rebuilt
 * on every getAll or iterator call, so repeated reads give the same value, and close passes
 * through to the result set.
 */
package org.renvano.ignite.migrationtools.adapter.internal.sql;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.ignite.cache.query.FieldsQueryCursor;
import org.apache.ignite3.sql.ResultSet;
import org.apache.ignite3.sql.SqlRow;

public class AffectedRowsFieldsQueryCursorImpl implements FieldsQueryCursor<List<?>> {
    private final ResultSet<SqlRow> results;

    public AffectedRowsFieldsQueryCursorImpl(ResultSet<SqlRow> results) {
        this.results = results;
    }

    @Override
    public String getFieldName(int i) {
        // Index 0 is the only valid column index.
        if (i != 0) {
            throw new UnsupportedOperationException("Result set has only one column");
        }
        return "affectedRows";
    }

    @Override
    public int getColumnsCount() {
        return 1;
    }

    @Override
    public List<List<?>> getAll() {
        return Collections.singletonList(Collections.singletonList(this.results.affectedRows()));
    }

    @Override
    public void close() {
        this.results.close();
    }

    @Override
    public Iterator<List<?>> iterator() {
        return getAll().iterator();
    }
}
