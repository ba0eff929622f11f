/*
 * Applies a deserialized closure to the argument that travels with it in ClosureJobInput and
 * completes with the closure's return value.
 */
package org.renvano.ignite.migrationtools.adapter.compute;

import java.util.concurrent.CompletableFuture;

import org.apache.ignite.compute.ComputeJob;
import org.apache.ignite.compute.JobExecutionContext;
import org.apache.ignite.marshalling.Marshaller;
import org.jetbrains.annotations.Nullable;

/**
 * Applies an Ignite 2 IgniteClosure, sent by IgniteComputeAdapter with its argument, and returns
 * the result.
 */
public class IgniteClosureComputeJob implements ComputeJob<ClosureJobInput<Object, Object>, Object> {
    @Override
    public @Nullable CompletableFuture<Object> executeAsync(JobExecutionContext context, @Nullable ClosureJobInput<Object, Object> input) {
        // Runs on the common ForkJoinPool, and an unchecked exception from apply completes the
        // future exceptionally.
        return CompletableFuture.supplyAsync(() -> input.closure().apply(input.argument()));
    }

    @Override
    public Marshaller<ClosureJobInput<Object, Object>, byte[]> inputMarshaller() {
        // Closure and argument are deserialized together, so the argument's class must also
        // resolve through this loader.
        return new JdkJobMarshaller<>(getClass().getClassLoader());
    }

    @Override
    public Marshaller<Object, byte[]> resultMarshaller() {
        return new JdkJobMarshaller<>(getClass().getClassLoader());
    }
}
