/*
 * Marshaller for Void results that carries no data: marshal always returns an empty array whatever
 * it is given, and unmarshal always returns null without reading raw; it holds no state, so the
 * shared INSTANCE can be reused.
 */
package org.renvano.ignite.migrationtools.adapter.internal.compute;

import org.apache.ignite3.marshalling.Marshaller;
import org.apache.ignite3.marshalling.UnsupportedObjectTypeMarshallingException;
import org.jetbrains.annotations.Nullable;

public class VoidMarshaller implements Marshaller<Void, byte[]> {
    public static final VoidMarshaller INSTANCE = new VoidMarshaller();

    @Override
    public byte @Nullable [] marshal(@Nullable Void o) throws UnsupportedObjectTypeMarshallingException {
        return new byte[0];
    }

    @Override
    public @Nullable Void unmarshal(byte @Nullable [] raw) throws UnsupportedObjectTypeMarshallingException {
        return null;
    }
}
