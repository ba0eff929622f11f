/*
 * Presents an Ignite 3 Tuple as an Ignite 2 BinaryObject so that code written against BinaryObject
 * can read and change a table row by column name. Field reads go straight to the wrapped tuple.
 * Changes go through a Builder that works on a copy, and build wraps a further copy in a new
 * instance. getActual hands back the wrapped tuple itself, which is how a caller gets the row back
 * out after an entry processor has run.
 */
package org.renvano.ignite.migrationtools.adapter.binary;

import org.apache.ignite.binary.BinaryObject;
import org.apache.ignite.binary.BinaryObjectBuilder;
import org.apache.ignite.binary.BinaryType;
import org.apache.ignite.table.Tuple;
import org.jetbrains.annotations.Nullable;

/**
 * An Ignite 2 BinaryObject over an Ignite 3 Tuple, whose fields are the tuple's columns, for the
 * entry processors that BinaryEntryProcessorComputeJob runs. Fields are read and, through
 * toBuilder, set; the other BinaryObject members throw UnsupportedOperationException.
 */
public class TupleBinaryObjectImpl implements BinaryObject {
    /**
     * The backing row, stored as passed in and shared with getActual callers.
     */
    private final Tuple tuple;

    public TupleBinaryObjectImpl(Tuple tuple) {
        this.tuple = tuple;
    }

    public Tuple getActual() {
        return this.tuple;
    }

    @Override
    public <F> F field(String fieldName) {
        // A name with no column gives null without reaching tuple.value, so a missing field and a
        // null column read the same.
        return hasField(fieldName) ? this.tuple.value(fieldName) : null;
    }

    @Override
    public boolean hasField(String fieldName) {
        return this.tuple.columnIndex(fieldName) >= 0;
    }

    @Override
    public BinaryObjectBuilder toBuilder() {
        // The builder gets its own copy, so setField calls on it never change this object's tuple.
        return new Builder(Tuple.copy(this.tuple));
    }

    @Override
    public BinaryObject clone() {
        return new TupleBinaryObjectImpl(Tuple.copy(this.tuple));
    }

    @Override
    public BinaryType type() {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T deserialize() {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T deserialize(ClassLoader ldr) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int enumOrdinal() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String enumName() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return this.tuple.toString();
    }

    /**
     * Sets columns of a copy of the tuple; build gives a new TupleBinaryObjectImpl over it.
     */
    private static final class Builder implements BinaryObjectBuilder {
        private final Tuple tuple;

        private Builder(Tuple tuple) {
            this.tuple = tuple;
        }

        @Override
        public <T> T getField(String name) {
            // Same rule as field: an unknown column name gives null.
            return this.tuple.columnIndex(name) >= 0 ? this.tuple.value(name) : null;
        }

        @Override
        public BinaryObjectBuilder setField(String name, Object val) {
            // Writes into the builder's copy only. The overload that takes a type ends here as
            // well, and its type argument is not checked.
            this.tuple.set(name, val);
            return this;
        }

        @Override
        public <T> BinaryObjectBuilder setField(String name, @Nullable T val, Class<? super T> type) {
            return setField(name, val);
        }

        @Override
        public BinaryObjectBuilder setField(String name, @Nullable BinaryObjectBuilder builder) {
            throw new UnsupportedOperationException();
        }

        @Override
        public BinaryObjectBuilder removeField(String fieldName) {
            throw new UnsupportedOperationException();
        }

        @Override
        public BinaryObject build() {
            // Copies again, so setField calls after build do not change objects already built, and
            // one builder can build several independent objects.
            return new TupleBinaryObjectImpl(Tuple.copy(this.tuple));
        }
    }
}
