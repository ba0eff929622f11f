/*
 * Runs a deserialized Runnable on the common ForkJoinPool and completes with no value once it
 * returns.
 */
package org.renvano.ignite.migrationtools.adapter.compute;

import java.util.concurrent.CompletableFuture;

import org.apache.ignite.compute.ComputeJob;
import org.apache.ignite.compute.JobExecutionContext;
import org.apache.ignite.marshalling.Marshaller;
import org.jetbrains.annotations.Nullable;

/**
 * Runs an Ignite 2 IgniteRunnable sent by IgniteComputeAdapter.
 */
public class IgniteRunnableComputeJob implements ComputeJob<Runnable, Void> {
    @Override
    public @Nullable CompletableFuture<Void> executeAsync(JobExecutionContext context, @Nullable Runnable runnable) {
        // A runtime exception from run completes the future exceptionally rather than being thrown
        // from this method.
        return CompletableFuture.runAsync(runnable);
    }

    @Override
    public Marshaller<Runnable, byte[]> inputMarshaller() {
        return new JdkJobMarshaller<>(getClass().getClassLoader());
    }

    @Override
    public Marshaller<Void, byte[]> resultMarshaller() {
        // The result is always Void, so this marshaller only ever serializes null.
        return new JdkJobMarshaller<>(getClass().getClassLoader());
    }
}
