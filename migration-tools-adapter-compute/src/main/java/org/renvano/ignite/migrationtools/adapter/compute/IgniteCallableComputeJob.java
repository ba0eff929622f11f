/*
 * Runs a deserialized Callable on the executing node and completes with what it returns, using
 * Java serialization for both the callable and its result.
 */
package org.renvano.ignite.migrationtools.adapter.compute;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.apache.ignite.compute.ComputeJob;
import org.apache.ignite.compute.JobExecutionContext;
import org.apache.ignite.marshalling.Marshaller;
import org.jetbrains.annotations.Nullable;

/**
 * Runs an Ignite 2 IgniteCallable sent by IgniteComputeAdapter and returns its result.
 */
public class IgniteCallableComputeJob implements ComputeJob<Callable<Object>, Object> {
    @Override
    public @Nullable CompletableFuture<Object> executeAsync(JobExecutionContext context, @Nullable Callable<Object> callable) {
        // supplyAsync runs the call on the common ForkJoinPool, not on the thread that called
        // executeAsync.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return callable.call();
            } catch (Exception e) {
                // A Supplier cannot throw checked exceptions, so any Exception from call is
                // wrapped here. The returned future then completes exceptionally with that
                // exception as its cause.
                throw new CompletionException(e);
            }
        });
    }

    @Override
    public Marshaller<Callable<Object>, byte[]> inputMarshaller() {
        return new JdkJobMarshaller<>(getClass().getClassLoader());
    }

    @Override
    public Marshaller<Object, byte[]> resultMarshaller() {
        return new JdkJobMarshaller<>(getClass().getClassLoader());
    }
}
