/*
 * Converts objects to and from byte arrays with standard Java serialization, for use as an Ignite
 * 3 marshaller. Both directions wrap any I/O or class-loading failure in
 * UnsupportedObjectTypeMarshallingException, so callers handle a single exception type.
 */
package org.renvano.ignite.migrationtools.adapter.internal.compute;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.ignite3.marshalling.Marshaller;
import org.apache.ignite3.marshalling.UnsupportedObjectTypeMarshallingException;
import org.jetbrains.annotations.Nullable;

public class JdkMarshallerImpl<T> implements Marshaller<T, byte[]> {

    @Override
    public byte @Nullable [] marshal(@Nullable T obj) throws UnsupportedObjectTypeMarshallingException {

        // A null obj is not rejected: writeObject records a null reference, so the result is a
        // short, non-empty byte array.
        try (
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
        ) {
            oos.writeObject(obj);
            // ObjectOutputStream buffers internally, so it must be flushed before toByteArray; the
            // streams are only closed after the return value has already been taken.
            oos.flush();
            return baos.toByteArray();
        } catch (IOException e) {
            throw new UnsupportedObjectTypeMarshallingException("Error while marshalling object", e);
        }
    }

    @Override
    public @Nullable T unmarshal(byte @Nullable [] raw) throws UnsupportedObjectTypeMarshallingException {
        // Null is rejected here, but an empty array still reaches ObjectInputStream, whose header
        // read fails with an IOException that is wrapped below.
        if (raw == null) {
            throw new UnsupportedObjectTypeMarshallingException("payload is null");
        }

        try (
                ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(raw));
        ) {
            // The cast is unchecked, so a payload of the wrong type only fails with
            // ClassCastException where the caller uses the result.
            return (T) ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new UnsupportedObjectTypeMarshallingException("Error while unmarshalling object", e);
        }
    }
}
