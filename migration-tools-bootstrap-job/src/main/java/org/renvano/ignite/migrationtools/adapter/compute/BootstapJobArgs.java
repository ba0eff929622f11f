/*
 * Serializable argument for the bootstrap compute job, telling it which user function to build,
 * how to interpret the function payload, and which extra deployment units belong on the sandbox
 * classpath.
 */
package org.renvano.ignite.migrationtools.adapter.compute;

import java.io.Serializable;

/**
 * The argument for the ignite3 job that does the necessary boostrapping to run the ignite2 part.
 */
public class BootstapJobArgs implements Serializable {
    private final String funName;

    private final FunctionType funType;

    /**
     * For SERIALIZED this holds a serialized two-element Object[] of function and argument;
     * otherwise it holds only the serialized argument.
     */
    private final byte[] funArg;

    /**
     * Flat name/version pairs, for example {"a", "1.0.0"}; an odd length makes the job's pair loop
     * index past the array end.
     */
    private final String[] deploymentUnits;

    public BootstapJobArgs(String funName, FunctionType funType, byte[] funArg, String[] deploymentUnits) {
        this.funName = funName;
        this.funType = funType;
        this.funArg = funArg;
        this.deploymentUnits = deploymentUnits;
    }

    public String getFunName() {
        return this.funName;
    }

    public FunctionType getFunType() {
        return this.funType;
    }

    public byte[] getFunArg() {
        return this.funArg;
    }

    public String[] getDeploymentUnits() {
        return this.deploymentUnits;
    }

    public enum FunctionType {
        RUNNABLE,
        CALLABLE,
        CLOSURE,
        SERIALIZED
        ;
    }
}
