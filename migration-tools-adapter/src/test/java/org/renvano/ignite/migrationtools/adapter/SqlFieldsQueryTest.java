/*
 * Creates a cache whose two SimplePOJO entries serve as rows, then runs three queries through the
 * adapter: a select with a bound argument, an update matched by name, and a select naming _KEY.
 */
package org.renvano.ignite.migrationtools.adapter;

import static java.util.Collections.singleton;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.List;

import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.QueryEntity;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.configuration.CacheConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.renvano.ignite.migrationtools.tests.models.SimplePOJO;

/**
 * SQL written for the Ignite 2 cache (its table is the QueryEntity's value type) runs on the
 * cache's Ignite 3 table.
 */
class SqlFieldsQueryTest extends ThickClientTestBase {

    private IgniteCache<Integer, SimplePOJO> cache;

    @BeforeEach
    void fillCache() {
        this.cache = client.getOrCreateCache(new CacheConfiguration<Integer, SimplePOJO>("SqlCache")
                .setQueryEntities(singleton(new QueryEntity(Integer.class, SimplePOJO.class))));
        // Rows: key 1 is A with amount 10, key 2 is B with amount 20.
        this.cache.put(1, new SimplePOJO("A", 10, BigDecimal.ONE));
        this.cache.put(2, new SimplePOJO("B", 20, BigDecimal.TEN));
    }

    @Test
    void selectWithArgument() {
        // With 15 bound to the placeholder, only B (amount 20) passes the filter, so exactly one
        // row comes back.
        List<List<?>> rows = cache.query(new SqlFieldsQuery("SELECT name, amount FROM SimplePOJO WHERE amount > ?").setArgs(15)).getAll();

        assertEquals(List.of(List.of("B", 20)), rows);
    }

    @Test
    void updateReturnsAffectedRows() {
        // The table is qualified with the cache name as its schema, quoted to keep its case, and
        // the adapter still resolves it to the cache's table.
        List<List<?>> res = cache.query(new SqlFieldsQuery("UPDATE \"SqlCache\".SimplePOJO SET amount = amount + 1 WHERE name = ?")
                .setArgs("A")).getAll();

        // One row has name A, so the update count is 1 as a long, and that row's amount goes from
        // 10 to 11.
        assertEquals(List.of(List.of(1L)), res);
        assertEquals(11, cache.get(1).getAmount());
    }

    @Test
    void keyColumnRejected() {
        // A query that selects _KEY is refused with UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> cache.query(new SqlFieldsQuery("SELECT _KEY, name FROM SimplePOJO")));
    }
}
