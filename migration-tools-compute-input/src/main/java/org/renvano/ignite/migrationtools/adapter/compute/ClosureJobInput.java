/*
 * Pairs an IgniteClosure with the one argument it is meant to receive, in a single Serializable
 * object, so both can be handed on as one job input.
 */
package org.renvano.ignite.migrationtools.adapter.compute;

import java.io.Serializable;

import org.apache.ignite.lang.IgniteClosure;

/**
 * Wrapper for the arguments of a generic Job.
 */
public class ClosureJobInput<I, R> implements Serializable {
    private final IgniteClosure<I, R> closure;
    private final I argument;

    /**
     * Stores both references as given, with no null checks or copying.
     */
    public ClosureJobInput(IgniteClosure<I, R> closure, I argument) {

        this.closure = closure;
        this.argument = argument;
    }

    public IgniteClosure<I, R> closure() {
        return this.closure;
    }

    public I argument() {
        return this.argument;
    }

}
