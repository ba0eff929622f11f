/*
 * Converts job inputs and results to and from bytes with standard Java object serialization. Reads
 * go through LoaderObjectInputStream, which looks classes up in the loader given at construction
 * before falling back to the stream's default lookup.
 */
package org.renvano.ignite.migrationtools.adapter.compute;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import org.apache.ignite.marshalling.Marshaller;
import org.apache.ignite.marshalling.UnsupportedObjectTypeMarshallingException;
import org.jetbrains.annotations.Nullable;

/**
 * The job side of the client's JdkMarshallerImpl: Java serialization, with classes resolved
 * through the job's own class loader, which sees the deployment units of the job.
 *
 * @param <T> Marshalled type.
 */
class JdkJobMarshaller<T> implements Marshaller<T, byte[]> {
    private final ClassLoader classLoader;

    JdkJobMarshaller(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    public byte @Nullable [] marshal(@Nullable T obj) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream(); ObjectOutputStream oos = new ObjectOutputStream(baos)) {
            // A null obj is written as a null reference, so marshal returns bytes that unmarshal
            // back to null, not a null array.
            oos.writeObject(obj);
            // ObjectOutputStream buffers block data. The streams close only after toByteArray has
            // been called, so without this flush the tail of the data could be missing.
            oos.flush();
            return baos.toByteArray();
        } catch (IOException e) {
            throw new UnsupportedObjectTypeMarshallingException("Error while marshalling object", e);
        }
    }

    @Override
    public @Nullable T unmarshal(byte @Nullable [] raw) {
        if (raw == null) {
            // Only a null array is rejected. A payload that holds a serialized null still reads
            // back as null.
            throw new UnsupportedObjectTypeMarshallingException("payload is null");
        }
        try (ObjectInputStream ois = new LoaderObjectInputStream(new ByteArrayInputStream(raw), this.classLoader)) {
            return (T) ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new UnsupportedObjectTypeMarshallingException("Error while unmarshalling object", e);
        }
    }

    private static final class LoaderObjectInputStream extends ObjectInputStream {
        private final ClassLoader classLoader;

        private LoaderObjectInputStream(InputStream in, ClassLoader classLoader) throws IOException {
            super(in);
            this.classLoader = classLoader;
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            try {
                // Passing false loads the class without running its static initializers during
                // deserialization.
                return Class.forName(desc.getName(), false, this.classLoader);
            } catch (ClassNotFoundException e) {
                // Names that Class.forName cannot load, such as primitive types like int, still
                // resolve through the default lookup.
                return super.resolveClass(desc);
            }
        }
    }
}
