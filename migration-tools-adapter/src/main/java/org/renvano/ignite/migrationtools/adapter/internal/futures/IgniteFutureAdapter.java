/*
 * Wraps a CompletableFuture so code written against the Ignite 2 future interface can wait on it,
 * cancel it, listen to it and chain on it. Every operation delegates to the one wrapped future.
 * The get methods turn the JDK's checked and unchecked failures into Ignite exceptions. Listeners
 * and chained callbacks receive this adapter rather than the raw result or error, so they read the
 * outcome through get.
 */
package org.renvano.ignite.migrationtools.adapter.internal.futures;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.ignite.IgniteException;
import org.apache.ignite.IgniteInterruptedException;
import org.apache.ignite.lang.IgniteClosure;
import org.apache.ignite.lang.IgniteFuture;
import org.apache.ignite.lang.IgniteFutureCancelledException;
import org.apache.ignite.lang.IgniteFutureTimeoutException;
import org.apache.ignite.lang.IgniteInClosure;

/**
 * An Ignite 2 IgniteFuture over a CompletableFuture. Failures surface from get as IgniteException:
 * an IgniteException cause is rethrown as it is, any other cause is wrapped.
 *
 * @param <V> Result type.
 */
public class IgniteFutureAdapter<V> implements IgniteFuture<V> {
    private final CompletableFuture<V> future;

    public IgniteFutureAdapter(CompletableFuture<V> future) {
        this.future = future;
    }

    @Override
    public V get() throws IgniteException {
        try {
            return this.future.get();
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // here, letting callers further up still see the interruption.
            Thread.currentThread().interrupt();
            throw new IgniteInterruptedException(e.getMessage());
        } catch (ExecutionException e) {
            // ExecutionException only carries the wrapped future's real failure as its cause, so
            // the cause is converted rather than the wrapper itself.
            throw toIgniteException(e.getCause());
        } catch (CancellationException e) {
            throw new IgniteFutureCancelledException(e.getMessage());
        }
    }

    @Override
    public V get(long timeout) throws IgniteException {
        // The one-argument form counts milliseconds: get(500) waits at most 500 ms before throwing
        // the timeout exception below.
        return get(timeout, TimeUnit.MILLISECONDS);
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws IgniteException {
        try {
            return this.future.get(timeout, unit);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IgniteInterruptedException(e.getMessage());
        } catch (ExecutionException e) {
            throw toIgniteException(e.getCause());
        } catch (CancellationException e) {
            throw new IgniteFutureCancelledException(e.getMessage());
        } catch (TimeoutException e) {
            // The message names the requested wait with its unit, e.g. "5 SECONDS".
            throw new IgniteFutureTimeoutException("Timed out waiting for the future: " + timeout + " " + unit);
        }
    }

    @Override
    public boolean cancel() throws IgniteException {
        // CompletableFuture ignores the mayInterruptIfRunning flag, so this completes the future
        // with a CancellationException and does not interrupt any task still computing the value.
        return this.future.cancel(true);
    }

    @Override
    public boolean isCancelled() {
        return this.future.isCancelled();
    }

    @Override
    public boolean isDone() {
        return this.future.isDone();
    }

    @Override
    public void listen(IgniteInClosure<? super IgniteFuture<V>> lsnr) {
        // whenComplete fires on normal and exceptional completion alike, and at once if the future
        // is already done; because the future is complete by then, calling get inside the listener
        // does not block.
        this.future.whenComplete((r, e) -> lsnr.apply(this));
    }

    @Override
    public void listenAsync(IgniteInClosure<? super IgniteFuture<V>> lsnr, Executor exec) {
        this.future.whenCompleteAsync((r, e) -> lsnr.apply(this), exec);
    }

    @Override
    public <T> IgniteFuture<T> chain(IgniteClosure<? super IgniteFuture<V>, T> doneCb) {
        // handle runs the callback on success and failure alike, so doneCb learns the outcome
        // through get; an exception thrown by doneCb fails the returned future instead.
        return new IgniteFutureAdapter<>(this.future.handle((r, e) -> doneCb.apply(this)));
    }

    @Override
    public <T> IgniteFuture<T> chainAsync(IgniteClosure<? super IgniteFuture<V>, T> doneCb, Executor exec) {
        return new IgniteFutureAdapter<>(this.future.handleAsync((r, e) -> doneCb.apply(this), exec));
    }

    private static IgniteException toIgniteException(Throwable cause) {
        // An IgniteException is rethrown unchanged; any other cause is wrapped, keeping its
        // message and keeping the cause itself for the stack trace.
        return cause instanceof IgniteException ? (IgniteException) cause : new IgniteException(cause.getMessage(), cause);
    }
}
