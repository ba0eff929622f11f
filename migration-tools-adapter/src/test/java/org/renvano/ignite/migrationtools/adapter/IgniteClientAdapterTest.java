/*
 * Runs the cache API tests through the adapter's thin-client interface, twice, via nested classes
 * that differ only in allowExtraFields. The client and tableTypeRegistry come from
 * ThinClientTestBase. Unlike the thick client, a missing cache does not show as null here: cache()
 * returns a handle, and the failure appears only on the first operation, with a "Cache does not
 * exist" message. As in the thick-client tests, hints registered under a cache name before it is
 * created set the table's key and value types.
 */
package org.renvano.ignite.migrationtools.adapter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatExceptionOfType;
import static org.renvano.ignite.migrationtools.commons.tablemanagement.TableTypeRegistry.typeHints;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.ignite.cache.QueryEntity;
import org.apache.ignite.client.ClientCache;
import org.apache.ignite.client.ClientCacheConfiguration;
import org.apache.ignite.client.ClientException;
import org.apache.ignite.configuration.CacheConfiguration;
import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

public class IgniteClientAdapterTest {

    /**
     * Abstract so that JUnit runs these tests only through the two nested subclasses.
     */
    abstract class Base extends ThinClientTestBase {

        @Test
        void getUnknownCache() {
            // The put is what reaches the server, so the put, not cache(), is where the missing
            // cache is reported.
            assertThatExceptionOfType(ClientException.class)
                    .isThrownBy(() -> client.cache("UNKNOWN_CACHE").put("Key", "Value"))
                    .withMessageContaining("Cache does not exist");
        }

        @Test
        void createCacheWithTypeHints() {
            String cacheName = "SAMPLE_CACHE_1";

            // Hints must be registered before createCache, because the cache name alone carries no
            // types. Here the key is Integer and the value is String.
            this.tableTypeRegistry.registerTypesForTable(cacheName,  typeHints(Integer.class, String.class));

            ClientCache<Object, Object> createdCache = client.createCache(cacheName);

            assertNotNull(createdCache);
        }

        @Test
        void createCaches() {
            // Cache 13 is typed only by hints (Integer, String). Cache 14 is typed only by a query
            // entity (String, Integer). Cache 15 has both, with hints of (Integer, Integer).
            List<ClientCacheConfiguration> configs = List.of(
                new ClientCacheConfiguration().setName("SAMPLE_CACHE_13"),
                new ClientCacheConfiguration().setName("SAMPLE_CACHE_14").setQueryEntities(new QueryEntity(String.class, Integer.class)),
                new ClientCacheConfiguration().setName("SAMPLE_CACHE_15").setQueryEntities(new QueryEntity(String.class, Integer.class))
            );

            tableTypeRegistry.registerTypesForTable(configs.get(0).getName(),  typeHints(Integer.class, String.class));
            tableTypeRegistry.registerTypesForTable(configs.get(2).getName(),  typeHints(Integer.class, Integer.class));

            // Each config is created one at a time, and the result is a List in stream order, so
            // index i matches configs index i without sorting.
            List<ClientCache<Object, Object>> caches = configs.stream()
                .map(client::createCache).collect(Collectors.toList());

            assertThat(caches).hasSameSizeAs(configs);

            assertThat(client.cacheNames())
                .containsAll(configs.stream().map(ClientCacheConfiguration::getName).collect(Collectors.toList()));

            // Cache 13 follows its hints, so an Integer key with a String value is accepted.
            caches.get(0).put(1, "A_VALUE");

            ClientCache<Object, Object> cache1 = caches.get(1);
            // Cache 14 follows its query entity, so a String key is required.
            cache1.put("A_KEY", 100);
            // The table should be typed
            assertThrows(ClientException.class, () -> cache1.put(1, "VALUE"));

            ClientCache<Object, Object> cache2 = caches.get(2);
            // For cache 15 the hints override the query entity's String key, so 100 → 1 is
            // accepted.
            cache2.put(100, 1);
            // The table should be typed
            assertThrows(ClientException.class, () -> cache2.put("A_KEY", 100));
        }

        @Test
        void createCacheWithConfiguration() {
            String cacheName = "SAMPLE_CACHE_2";

            ClientCacheConfiguration cfg = new ClientCacheConfiguration().setName(cacheName);
            cfg.setQueryEntities(new QueryEntity(String.class, Integer.class));

            ClientCache<Object, Object> createdCache = client.createCache(cfg);

            assertNotNull(createdCache);
        }

        @Test
        void createCacheWithConfigurationAndTypeHints() {
            String cacheName = "SAMPLE_CACHE_3";

            // Registered under the same name that createCache is given below, these hints make the
            // key Integer and the value String.
            this.tableTypeRegistry.registerTypesForTable(cacheName,  typeHints(Integer.class, String.class));

            CacheConfiguration<Object, Object> cfg = new CacheConfiguration<>(cacheName);
            cfg.setQueryEntities(Collections.singleton(new QueryEntity(String.class, Integer.class)));

            ClientCache<Object, Object> createdCache = client.createCache(cacheName);

            assertNotNull(createdCache);

            // A String key is rejected because the hints typed the key as Integer.
            assertThrows(ClientException.class, () -> createdCache.put("MY_KEY_0", 100));

            assertDoesNotThrow(() -> createdCache.put(100, "MY_KEY_0"));
        }

        @Test
        void createCacheThatAlreadyExistsFails() {
            String cacheName = "SAMPLE_CACHE_4";

            // getOrCreateCache creates the cache first, so the second create meets an existing
            // name and fails with ClientException.
            assertThat(client.getOrCreateCache(cacheName)).isNotNull();

            assertThrows(ClientException.class, () -> client.createCache(cacheName));
        }

        @Test
        void getOrCreateTest() {
            String cacheName = "SAMPLE_CACHE_5";
            int key = 1;
            String val = "MY_VALUE";

            // The second getOrCreateCache must reuse the existing table, so the value put through
            // the first handle is still readable.
            this.tableTypeRegistry.registerTypesForTable(cacheName,  typeHints(Integer.class, String.class));

            ClientCache<Object, Object> cache = client.getOrCreateCache(cacheName);
            cache.put(key, val);

            ClientCache<Object, Object> cache2 = client.getOrCreateCache(cacheName);

            assertEquals(val, cache2.get(key));
        }

        @Test
        void destroyCache() {
            String cacheName = "SAMPLE_CACHE_6";

            assertThat(client.getOrCreateCache(cacheName)).isNotNull();

            // After destroy, the thin client behaves as for a name that never existed: the failure
            // shows up on the first put.
            client.destroyCache(cacheName);

            assertThatExceptionOfType(ClientException.class)
                    .isThrownBy(() -> client.cache(cacheName).put("Key", "Value"))
                    .withMessageContaining("Cache does not exist");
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

        @Disabled("TODO: Implement GG-38423")
        @Test
        void createNewBinaryCache() {
            String cacheName = "MyBinaryCacheName";

            ClientCache<Object, Object> createdCache = client.createCache(cacheName);
            createdCache.put("SomeObject", 100);

            ClientCache<Object, Object> binaryCache = createdCache.withKeepBinary();
            binaryCache.put("MyKey", 100);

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
