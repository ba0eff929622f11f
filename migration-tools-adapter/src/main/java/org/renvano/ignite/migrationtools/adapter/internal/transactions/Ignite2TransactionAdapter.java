/*
 * Exposes an Ignite 3 transactions facade through the Ignite 2 IgniteTransactions interface. Only
 * the two-argument txStart and the wrapped transaction's commit, rollback and close do work; the
 * other members throw UnsupportedOperationException. txStart begins an Ignite 3 transaction,
 * stores it in a per-thread slot owned by this adapter, and returns an AdaptedTransaction wrapper
 * whose close clears that slot. getCurrentTx reads the slot, so code on the same thread can reach
 * the transaction between txStart and close, with calls running in the order txStart, then commit
 * or rollback, then close.
 */
package org.renvano.ignite.migrationtools.adapter.internal.transactions;

import java.util.Collection;
import java.util.UUID;

import org.apache.ignite.IgniteException;
import org.apache.ignite.IgniteTransactions;
import org.apache.ignite.lang.IgniteAsyncSupport;
import org.apache.ignite.lang.IgniteFuture;
import org.apache.ignite.lang.IgniteUuid;
import org.apache.ignite.transactions.TransactionConcurrency;
import org.apache.ignite.transactions.TransactionIsolation;
import org.apache.ignite.transactions.TransactionMetrics;
import org.apache.ignite.transactions.TransactionState;
import org.apache.ignite3.tx.Transaction;
import org.jetbrains.annotations.Nullable;

public class Ignite2TransactionAdapter implements org.apache.ignite.IgniteTransactions {

    /**
     * Ignite 3 facade whose begin() the supported txStart calls for every new transaction.
     */
    private final org.apache.ignite3.tx.IgniteTransactions actual;
    /**
     * Holds the transaction started on each thread through this adapter instance; separate adapter
     * instances keep separate slots. It is set only in txStart and cleared only in
     * AdaptedTransaction.close.
     */
    private final ThreadLocal<Transaction> threadLocalTx;

    public Ignite2TransactionAdapter(org.apache.ignite3.tx.IgniteTransactions actual) {
        this.actual = actual;
        this.threadLocalTx = new ThreadLocal<>();
    }

    /**
     * Returns null on a thread that has not called txStart, or after close ran on that thread;
     * commit or rollback alone leave the value in place.
     */
    @Nullable
    public Transaction getCurrentTx() {
        return this.threadLocalTx.get();
    }

    /**
     * Unsupported; the two-argument overload is the only way to start a transaction through this
     * adapter.
     */
    @Override
    public org.apache.ignite.transactions.Transaction txStart() throws IllegalStateException {
        throw new UnsupportedOperationException();
    }

    /** Begins a new transaction and binds it to the current thread; concurrency and isolation are ignored. */
    @Override
    public org.apache.ignite.transactions.Transaction txStart(TransactionConcurrency concurrency, TransactionIsolation isolation) {
        var tx = this.actual.begin();
        // A second txStart on the same thread before close replaces the stored transaction with
        // the newer one.
        threadLocalTx.set(tx);
        // AdaptedTransaction is an inner class so its close can reach this adapter's
        // threadLocalTx.
        return new AdaptedTransaction(tx);
    }

    /**
     * Unsupported; the timeout and txSize arguments have no counterpart in the begin() call used
     * above.
     */
    @Override
    public org.apache.ignite.transactions.Transaction txStart(TransactionConcurrency concurrency, TransactionIsolation isolation, long timeout, int txSize) {
        throw new UnsupportedOperationException();
    }

    /**
     * Unsupported; the thread-bound transaction is reachable only through getCurrentTx, which
     * returns the Ignite 3 type rather than a wrapper.
     */
    @Override
    public org.apache.ignite.transactions.Transaction tx() {
        throw new UnsupportedOperationException();
    }

    @Override
    public TransactionMetrics metrics() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void resetMetrics() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<org.apache.ignite.transactions.Transaction> localActiveTransactions() {
        throw new UnsupportedOperationException();
    }

    @Override
    public IgniteTransactions withLabel(String lb) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IgniteTransactions withTracing() {
        throw new UnsupportedOperationException();
    }

    /**
     * Wraps one Ignite 3 transaction; commit and rollback forward to it, and close also releases
     * the thread binding held by the enclosing adapter.
     */
    private class AdaptedTransaction implements org.apache.ignite.transactions.Transaction {
        private final Transaction actual;

        private AdaptedTransaction(Transaction actual) {
            this.actual = actual;
        }

        @Override
        public IgniteUuid xid() {
            throw new UnsupportedOperationException();
        }

        @Override
        public UUID nodeId() {
            throw new UnsupportedOperationException();
        }

        @Override
        public long threadId() {
            throw new UnsupportedOperationException();
        }

        @Override
        public long startTime() {
            throw new UnsupportedOperationException();
        }

        @Override
        public TransactionIsolation isolation() {
            throw new UnsupportedOperationException();
        }

        @Override
        public TransactionConcurrency concurrency() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean implicit() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isInvalidate() {
            throw new UnsupportedOperationException();
        }

        @Override
        public TransactionState state() {
            throw new UnsupportedOperationException();
        }

        @Override
        public long timeout() {
            throw new UnsupportedOperationException();
        }

        @Override
        public long timeout(long timeout) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean setRollbackOnly() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isRollbackOnly() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void commit() throws IgniteException {
            // Leaves the thread binding set, so getCurrentTx still returns this transaction until
            // close runs.
            this.actual.commit();
        }

        @Override
        public IgniteFuture<Void> commitAsync() throws IgniteException {
            throw new UnsupportedOperationException();
        }

        /** Rolls back the transaction unless it has ended, and unbinds it from the current thread. */
        @Override
        public void close() throws IgniteException {
            // Clearing before the rollback means the thread is unbound even if the rollback below
            // throws.
            Ignite2TransactionAdapter.this.threadLocalTx.set(null);
            // A no-op once commit or rollback has ended the transaction.
            this.actual.rollback();
        }

        @Override
        public void rollback() throws IgniteException {
            // Forwards directly; like commit, it does not touch threadLocalTx.
            this.actual.rollback();
        }

        @Override
        public IgniteFuture<Void> rollbackAsync() throws IgniteException {
            throw new UnsupportedOperationException();
        }

        @Override
        public void resume() throws IgniteException {
            throw new UnsupportedOperationException();
        }

        @Override
        public void suspend() throws IgniteException {
            throw new UnsupportedOperationException();
        }

        @Nullable
        @Override
        public String label() {
            throw new UnsupportedOperationException();
        }

        @Override
        public IgniteAsyncSupport withAsync() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isAsync() {
            throw new UnsupportedOperationException();
        }

        @Override
        public <R> IgniteFuture<R> future() {
            throw new UnsupportedOperationException();
        }
    }
}
