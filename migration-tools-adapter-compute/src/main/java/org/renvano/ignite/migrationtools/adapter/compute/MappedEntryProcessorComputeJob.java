/*
 * Runs a javax.cache EntryProcessor against one row of a table whose key and value are mapped to
 * Java classes, as a compute job. execute loads the key, value and processor classes by name,
 * deserialises the key and reads the row in a transaction. It passes a GenericEntry to the
 * processor, then deletes, writes or leaves the row by the entry's state before committing. Every
 * class here comes from this job's own class loader, and the processor is called through its
 * interface.
 */
package org.renvano.ignite.migrationtools.adapter.compute;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import javax.cache.processor.EntryProcessor;

import org.apache.ignite.compute.ComputeJob;
import org.apache.ignite.compute.JobExecutionContext;
import org.apache.ignite.marshalling.Marshaller;
import org.apache.ignite.table.KeyValueView;
import org.apache.ignite.tx.Transaction;
import org.jetbrains.annotations.Nullable;

public class MappedEntryProcessorComputeJob implements ComputeJob<Object, Object> {

    /**
     * Uses Class.forName, so the processor must be visible to this class's loader; checked
     * reflection exceptions are wrapped, while runtime ones pass through unchanged.
     */
    private static EntryProcessor createEntryProcessor(String className) {
        try {
            Class<?> processorKlass = Class.forName(className);
            // A processor is often a private nested class, whose constructor is private too.
            Constructor<?> constructor = processorKlass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (EntryProcessor) constructor.newInstance();
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Arguments are the processor class name, table name, key class name, value class name, the
     * key as Java-serialised bytes, and then, from index 5, the arguments passed on to process.
     */
    public Object execute(JobExecutionContext context, Object... args) {
        String processorClassName = (String) args[0];
        String tableName = (String) args[1];
        String keyClassName = (String) args[2];
        String valueClassName = (String) args[3];

        byte[] keyPayload = (byte[]) args[4];
        Object[] remainingArgs = Arrays.copyOfRange(args, 5, args.length);

        Class<?> keyClass = null;
        Class<?> valueClass = null;
        try {
            keyClass = Class.forName(keyClassName);
            valueClass = Class.forName(valueClassName);
        } catch (ClassNotFoundException ex) {
            throw new RuntimeException(ex);
        }

        // The view maps rows to and from the key and value classes, so get returns a value
        // instance and put takes one.
        KeyValueView<Object, Object> table = context.ignite().tables().table(tableName).keyValueView((Class<Object>) keyClass, (Class<Object>) valueClass);

        Object key = this.deserializeObject(keyPayload);
        // One transaction from the read to the write, so a processor running beside this one on
        // the same key cannot overwrite its update unseen.
        Transaction tx = context.ignite().transactions().begin();
        try {
            Object value = table.get(tx, key);

            EntryProcessor processorInstance = createEntryProcessor(processorClassName);
            GenericEntry mutableEntry = new GenericEntry(key, value);
            Object ret = processorInstance.process(mutableEntry, remainingArgs);

            // Removal deletes, a non-null value is put, and a value that stayed null leaves the
            // table untouched.
            if (mutableEntry.isRemoved()) {
                table.remove(tx, key);
            } else if (mutableEntry.getValue() != null) {
                table.put(tx, key, mutableEntry.getValue());
            }
            tx.commit();
            return ret;
        } finally {
            // A no-op after the commit; after a failure it releases the key.
            tx.rollback();
        }
    }

    /**
     * Reads a single object with standard Java serialisation; the unchecked cast means a wrong
     * type shows up only where the result is used.
     */
    private <T> T deserializeObject(byte[] payload) {
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(payload));
            return (T) ois.readObject();
        } catch (IOException | ClassNotFoundException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public @Nullable CompletableFuture<Object> executeAsync(JobExecutionContext context, @Nullable Object o) {
        // Runs execute on the common fork-join pool, with the input cast to the argument array.
        return CompletableFuture.supplyAsync(() -> this.execute(context, (Object[]) o));
    }

    @Override
    public Marshaller<Object, byte[]> inputMarshaller() {
        return new JdkJobMarshaller<>(getClass().getClassLoader());
    }

    @Override
    public Marshaller<Object, byte[]> resultMarshaller() {
        return new JdkJobMarshaller<>(getClass().getClassLoader());
    }
}
