/*
 * Holds fully qualified compute job class names as string constants, each built from one shared
 * package prefix.
 */
package org.renvano.ignite.migrationtools.adapter.internal.compute;

public final class ComputeJobNames {

    /**
     * Ends with a dot, so appending a simple class name yields a qualified name.
     */
    private static final String PACKAGE = "org.renvano.ignite.migrationtools.adapter.compute.";

    public static final String RUNNABLE_JOB = PACKAGE + "IgniteRunnableComputeJob";
    public static final String CALLABLE_JOB = PACKAGE + "IgniteCallableComputeJob";
    public static final String CLOSURE_JOB = PACKAGE + "IgniteClosureComputeJob";
    public static final String BINARY_ENTRY_PROCESSOR_JOB = PACKAGE + "BinaryEntryProcessorComputeJob";
    public static final String MAPPED_ENTRY_PROCESSOR_JOB = PACKAGE + "MappedEntryProcessorComputeJob";

    /**
     * Private so the class cannot be instantiated.
     */
    private ComputeJobNames() {}
}
