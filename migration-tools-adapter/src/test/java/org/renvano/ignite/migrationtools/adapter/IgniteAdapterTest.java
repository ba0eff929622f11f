/*
 * Runs one set of thick-client cache tests against the adapter twice, through two nested classes
 * that differ only in what allowExtraFields returns. The client and tableTypeRegistry come from
 * ThickClientTestBase. Tests that need typed tables register type hints under the cache name
 * before they create the cache, and later puts show which key and value types the table got.
 */
package org.renvano.ignite.migrationtools.adapter;

import static java.util.Collections.singleton;
import static org.assertj.core.api.Assertions.assertThat;
import static org.renvano.ignite.migrationtools.commons.tablemanagement.TableTypeRegistry.typeHints;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.cache.Cache;
import javax.cache.CacheException;

import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteException;
import org.apache.ignite.cache.QueryEntity;
import org.apache.ignite.configuration.CacheConfiguration;
import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

public class IgniteAdapterTest {

    /**
     * Abstract so that JUnit runs these tests only through the nested subclasses, each of which
     * supplies allowExtraFields.
     */
    abstract class Base extends ThickClientTestBase {

        @Test
        void getUnknownCache() {
            // With the thick-client API, asking for a cache that doesn't exist gives null rather
            // than throwing.
            IgniteCache<Object, Object> cache = client.cache("UNKNOWN_CACHE");

            assertNull(cache);
        }

        @Test
        void createCacheWithTypeHints() {
            String cacheName = "SAMPLE_CACHE_1";

            // Hints must be registered before createCache, because a create by name alone carries
            // no type information. Here the key is Integer and the value is String.
            this.tableTypeRegistry.registerTypesForTable(cacheName,  typeHints(Integer.class, String.class));

            IgniteCache<Object, Object> createdCache = client.createCache(cacheName);

            assertNotNull(createdCache);
        }

        @Test
        void createCaches() {
            // The three caches cover three ways of typing a table. Cache 13 gets hints only
            // (Integer, String). Cache 14 gets a query entity only (String, Integer). Cache 15
            // gets both a query entity (String, Integer) and hints (Integer, Integer).
            List<CacheConfiguration> configs = List.of(
                new CacheConfiguration("SAMPLE_CACHE_13"),
                new CacheConfiguration("SAMPLE_CACHE_14").setQueryEntities(singleton(new QueryEntity(String.class, Integer.class))),
                new CacheConfiguration("SAMPLE_CACHE_15").setQueryEntities(singleton(new QueryEntity(String.class, Integer.class)))
            );

            tableTypeRegistry.registerTypesForTable(configs.get(0).getName(),  typeHints(Integer.class, String.class));
            tableTypeRegistry.registerTypesForTable(configs.get(2).getName(),  typeHints(Integer.class, Integer.class));

            Collection<IgniteCache> caches = client.createCaches(configs);

            assertThat(caches).hasSameSizeAs(configs);

            assertThat(client.cacheNames())
                .containsAll(configs.stream().map(CacheConfiguration::getName).collect(Collectors.toList()));

            // createCaches returns a Collection whose order isn't relied on, so the caches are
            // sorted by name. "SAMPLE_CACHE_13" < "_14" < "_15", which puts index 0..2 back in
            // config order.
            List<IgniteCache> sortedCaches = caches.stream().sorted(Comparator.comparing(Cache::getName)).collect(Collectors.toList());

            // Cache 13 is typed by its hints, so an Integer key with a String value is accepted.
            sortedCaches.get(0).put(1, "A_VALUE");

            IgniteCache cache1 = sortedCaches.get(1);
            // Cache 14 is typed by its query entity, with a String key and an Integer value.
            cache1.put("A_KEY", 100);
            // The table should be typed
            assertThrows(IgniteException.class, () -> cache1.put(1, "VALUE"));

            IgniteCache cache2 = sortedCaches.get(2);
            // For cache 15 the hints win over the query entity: an Integer key is accepted and the
            // entity's String key is rejected.
            cache2.put(100, 1);
            // The table should be typed
            assertThrows(IgniteException.class, () -> cache2.put("A_KEY", 100));
        }

        @Test
        void createCacheWithConfiguration() {
            String cacheName = "SAMPLE_CACHE_2";

            CacheConfiguration<Object, Object> cfg = new CacheConfiguration<>(cacheName);
            cfg.setQueryEntities(Collections.singleton(new QueryEntity(String.class, Integer.class)));

            IgniteCache<Object, Object> createdCache = client.createCache(cfg);

            assertNotNull(createdCache);
        }

        @Test
        void createCacheWithConfigurationAndTypeHints() {
            String cacheName = "SAMPLE_CACHE_3";

            // These hints (Integer, String) are the reverse of the query entity below (String,
            // Integer). The puts at the end show that the hints decide the table types.
            this.tableTypeRegistry.registerTypesForTable(cacheName,  typeHints(Integer.class, String.class));

            CacheConfiguration<Object, Object> cfg = new CacheConfiguration<>(cacheName);
            cfg.setQueryEntities(Collections.singleton(new QueryEntity(String.class, Integer.class)));

            IgniteCache<Object, Object> createdCache = client.createCache(cfg);

            assertNotNull(createdCache);

            assertThrows(IgniteException.class, () -> createdCache.put("MY_KEY_0", 100));

            assertDoesNotThrow(() -> createdCache.put(100, "MY_KEY_0"));
        }

        @Disabled("TODO: Implement GG-38423")
        @Test
        void createNewBinaryCache() {
            String cacheName = "MyBinaryCacheName";

            IgniteCache<Object, Object> createdCache = client.createCache(cacheName);
            createdCache.put("SomeObject", 100);

            IgniteCache<Object, Object> binaryCache = createdCache.withKeepBinary();
            binaryCache.put("MyKey", 100);

        }

        @Test
        void createCacheThatAlreadyExistsFails() {
            String cacheName = "SAMPLE_CACHE_4";

            // getOrCreateCache creates the cache first, so the createCache that follows hits a
            // name that already exists.
            assertThat(client.getOrCreateCache(cacheName)).isNotNull();

            assertThrows(CacheException.class, () -> client.createCache(cacheName));
        }

        @Test
        void getOrCreateTest() {
            String cacheName = "SAMPLE_CACHE_5";
            int key = 1;
            String val = "MY_VALUE";

            // The second getOrCreateCache must return the existing table rather than recreate it.
            // Otherwise the value put through the first handle would be gone.
            this.tableTypeRegistry.registerTypesForTable(cacheName,  typeHints(Integer.class, String.class));

            IgniteCache<Object, Object> cache = client.getOrCreateCache(cacheName);
            cache.put(key, val);

            IgniteCache<Object, Object> cache2 = client.getOrCreateCache(cacheName);

            assertEquals(val, cache2.get(key));
        }

        @Test
        void destroyCache() {
            String cacheName = "SAMPLE_CACHE_6";

            assertThat(client.getOrCreateCache(cacheName)).isNotNull();

            client.destroyCache(cacheName);

            // After destroyCache the name resolves to null again, the same as a cache that never
            // existed.
            assertNull(client.cache(cacheName));
        }

        @Test
        void destroyCaches() {
            List<String> cacheNames = List.of("SAMPLE_CACHE_7", "SAMPLE_CACHE_8", "SAMPLE_CACHE_9");

            for (String cacheName : cacheNames) {
                assertThat(client.getOrCreateCache(cacheName)).isNotNull();
            }

            client.destroyCaches(cacheNames);

            for (String cacheName : cacheNames) {
                assertNull(client.cache(cacheName));
            }
        }

        @Test
        void destroyCachesWithNullArgument() {
            // An ArrayList is used because List.of rejects null elements, and this list has to
            // hold one.
            List<String> cacheNames = new ArrayList<>();
            cacheNames.add("SAMPLE_CACHE_7");
            cacheNames.add(null);

            assertThat(client.getOrCreateCache(cacheNames.get(0))).isNotNull();

            // The null name makes the whole call fail. The check below shows that the valid cache
            // listed before it is still present, so the argument is rejected before any cache is
            // destroyed.
            assertThrows(IllegalArgumentException.class, () -> client.destroyCaches(cacheNames));

            assertNotNull(client.cache(cacheNames.get(0)));
        }

        @Test
        void cacheNames() {
            List<String> cacheNames = List.of("SAMPLE_CACHE_10", "SAMPLE_CACHE_11", "SAMPLE_CACHE_12");

            for (String cacheName : cacheNames) {
                assertThat(client.getOrCreateCache(cacheName)).isNotNull();
            }

            Collection<String> actual = client.cacheNames();

            // containsAll rather than an exact match, so caches created by other tests don't break
            // the assertion.
            assertThat(actual).containsAll(cacheNames);
        }

    }

    /**
     * Runs every Base test with extra fields disallowed.
     */
    @Nested
    class WithoutExtraFields extends Base {
        @Override
        protected boolean allowExtraFields() {
            return false;
        }
    }

    /**
     * Runs every Base test with extra fields allowed.
     */
    @Nested
    class WithExtraFields extends Base {
        @Override
        protected boolean allowExtraFields() {
            return true;
        }
    }

}
