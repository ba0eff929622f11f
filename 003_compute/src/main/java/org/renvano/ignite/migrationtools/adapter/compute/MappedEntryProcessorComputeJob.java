package org.renvano.ignite.migrationtools.adapter.compute;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import javax.cache.processor.EntryProcessor;

import org.apache.ignite.compute.ComputeJob;
import org.apache.ignite.compute.JobExecutionContext;
import org.apache.ignite.marshalling.Marshaller;
import org.apache.ignite.table.KeyValueView;
import org.jetbrains.annotations.Nullable;

public class MappedEntryProcessorComputeJob implements ComputeJob<Object, Object> {

    private static EntryProcessor createEntryProcessor(String className) {
        try {
            Class<?> processorKlass = Class.forName(className);
            return (EntryProcessor) processorKlass.getDeclaredConstructor().newInstance();
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public Object execute(JobExecutionContext context, Object... args) {
        String processClassName = (String) args[0];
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

        KeyValueView<Object, Object> table = context.ignite().tables().table(tableName).keyValueView((Class<Object>) keyClass, (Class<Object>) valueClass);

        Object key = this.deserializeObject(keyPayload);
        Object value = table.get(null, key);

        javax.cache.processor.EntryProcessor processorInstance = createEntryProcessor(processClassName);
        GenericEntry mutableEntry = new GenericEntry(key, value);
        Object ret = processorInstance.process(mutableEntry, remainingArgs);

        if (mutableEntry.isRemoved()) {
            table.remove(null, key);
        } else if (mutableEntry.getValue() != null) {
            table.put(null, key, mutableEntry.getValue());
        }
        return ret;
    }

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
