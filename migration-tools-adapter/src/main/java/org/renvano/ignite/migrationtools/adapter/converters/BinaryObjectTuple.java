/*
 * Converts between table tuples and Ignite 2 BinaryObjects by wrapping: apply puts a tuple inside
 * a read-only view, and revert takes the same tuple back out. Only objects that apply produced can
 * be reverted, so a round trip returns the original tuple instance rather than a rebuilt one.
 */
package org.renvano.ignite.migrationtools.adapter.converters;

import org.apache.ignite.binary.BinaryObject;
import org.apache.ignite.binary.BinaryObjectBuilder;
import org.apache.ignite.binary.BinaryType;
import org.apache.ignite3.table.Tuple;

/**
 * A tuple of several columns as an Ignite 2 BinaryObject whose fields are the columns. Only the
 * field reads are backed; the other BinaryObject members throw UnsupportedOperationException.
 */
public class BinaryObjectTuple implements TypeConverter<Tuple, BinaryObject> {
    /**
     * Holds no state, so one shared instance serves every caller.
     */
    public static final BinaryObjectTuple INSTANCE = new BinaryObjectTuple();

    @Override
    public BinaryObject apply(Tuple tuple) {
        // Null maps to null rather than to an empty object.
        return tuple == null ? null : new TupleBinaryObject(tuple);
    }

    @Override
    public Tuple revert(BinaryObject obj) {
        if (obj instanceof TupleBinaryObject) {
            return ((TupleBinaryObject) obj).tuple;
        }
        // Any other BinaryObject implementation is refused, since nothing here turns arbitrary
        // fields into a tuple.
        throw new UnsupportedOperationException("Only binary objects read from a table are supported.");
    }

    private static final class TupleBinaryObject implements BinaryObject {
        private final Tuple tuple;

        private TupleBinaryObject(Tuple tuple) {
            this.tuple = tuple;
        }

        @Override
        public <F> F field(String fieldName) {
            // A name without a column returns null, so callers cannot tell a missing column from a
            // null value.
            return hasField(fieldName) ? this.tuple.value(fieldName) : null;
        }

        @Override
        public boolean hasField(String fieldName) {
            return this.tuple.columnIndex(fieldName) >= 0;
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
        public BinaryObject clone() {
            // The clone gets a copied tuple, so reverting the clone yields a tuple separate from
            // the original's.
            return new TupleBinaryObject(Tuple.copy(this.tuple));
        }

        @Override
        public BinaryObjectBuilder toBuilder() {
            // Nothing here supports changes, so no builder is offered.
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
    }
}
