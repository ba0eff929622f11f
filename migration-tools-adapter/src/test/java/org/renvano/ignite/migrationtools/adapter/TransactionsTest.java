/*
 * Runs cache operations inside transactions started on the client. Each block checks what a
 * different ending leaves visible: rollback, commit, closing with neither, and clear, which is
 * expected to fail inside a transaction.
 */
package org.renvano.ignite.migrationtools.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.cache.CacheException;

import org.apache.ignite.IgniteCache;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.transactions.Transaction;
import org.apache.ignite.transactions.TransactionConcurrency;
import org.apache.ignite.transactions.TransactionIsolation;
import org.junit.jupiter.api.Test;

class TransactionsTest extends ThickClientTestBase {

    private Transaction txStart() {
        // Every transaction in the test uses pessimistic concurrency and repeatable-read
        // isolation.
        return client.transactions().txStart(TransactionConcurrency.PESSIMISTIC, TransactionIsolation.REPEATABLE_READ);
    }

    @Test
    void cacheOperationsRunInTheThreadsTransaction() {
        IgniteCache<Integer, String> cache = client.getOrCreateCache(new CacheConfiguration<Integer, String>("TxCache")
                .setIndexedTypes(Integer.class, String.class));

        try (Transaction tx = txStart()) {
            cache.put(1, "ROLLED_BACK");
            tx.rollback();
        }
        // The put was rolled back, so key 1 is absent.
        assertNull(cache.get(1));

        try (Transaction tx = txStart()) {
            cache.put(1, "COMMITTED");
            cache.put(2, "COMMITTED");
            tx.commit();
        }
        assertEquals("COMMITTED", cache.get(1));
        assertEquals("COMMITTED", cache.get(2));

        try (Transaction tx = txStart()) {
            cache.removeAll();
            tx.rollback();
        }
        // Rolling back removeAll leaves the committed entries in place; key 1 still holds
        // COMMITTED.
        assertEquals("COMMITTED", cache.get(1));

        // Closed with neither commit nor rollback: the transaction is rolled back and its locks go.
        try (Transaction tx = txStart()) {
            cache.put(3, "NOT_COMMITTED");
        }
        // A put outside any transaction succeeds on key 3, and the read returns this value, not
        // NOT_COMMITTED.
        cache.put(3, "AFTER_CLOSE");
        assertEquals("AFTER_CLOSE", cache.get(3));

        try (Transaction tx = txStart()) {
            // clear is not allowed inside a transaction and throws CacheException.
            assertThrows(CacheException.class, cache::clear);
        }
    }
}
