/*
 * Runs the Ignite 2 thin-client cache API against an adapter client and checks put, get, remove,
 * clear, size and containment. The abstract Base holds the shared tests and cache setup, and two
 * nested subclasses run that whole suite, once with allowExtraFields false and once with it true.
 * JUnit runs the inherited ThinClientTestBase setup before Base.setUpCacheInstance, so client
 * exists when the caches are opened. Caches come from getOrCreateCache with fixed names, so
 * entries can survive between tests. Many tests therefore guard their starting state with
 * assumptions and are skipped rather than failed when that state does not hold.
 */
package org.renvano.ignite.migrationtools.adapter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.ignite.cache.CachePeekMode;
import org.apache.ignite.cache.QueryEntity;
import org.apache.ignite.client.ClientCache;
import org.apache.ignite.client.ClientCacheConfiguration;
import org.apache.ignite.examples.model.Organization;
import org.renvano.ignite.tests.e2e.impl.MyOrganizationsCacheTest;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Tests for the Ignite 2 to 3 adapter for the thin client mode.
 */
public class ThinCacheAdapterTest {

    /**
     * Inherits every Base test and returns false, which ThinClientTestBase passes to the adapter
     * builder during per-test setup.
     */
    @Nested
    class WithoutExtraFields extends Base {
        @Override
        protected boolean allowExtraFields() {
            return false;
        }
    }

    /**
     * Runs the same inherited tests with extra fields allowed, and adds a nested POJO round-trip
     * that only runs in this mode.
     */
    @Nested
    class WithExtraFields extends Base {
        @Override
        protected boolean allowExtraFields() {
            return true;
        }

        /**
         * As an inner class it uses the enclosing instance's client, and the outer setup methods
         * run before its test.
         */
        @Nested
        class ReadAfterWriteRecursivePojo {

            @Test
            void organization(TestInfo info) {
                MyOrganizationsCacheTest helper = new MyOrganizationsCacheTest();
                // The helper supplies a Long key and an Organization value to store.
                Map.Entry<Long, Organization> example = helper.supplyExample(100);

                // The TestInfo hash is appended to vary the cache name per invocation instead of
                // sharing TestCache.
                ClientCacheConfiguration cacheCfg = new ClientCacheConfiguration()
                        .setName("MyOrganizationCache" + info.hashCode())
                        .setQueryEntities(new QueryEntity(Long.class, Organization.class));

                // The cache is typed Object,Object while the query entity declares Long keys and
                // Organization values.
                ClientCache<Object, Object> cache = client.getOrCreateCache(cacheCfg);
                cache.put(example.getKey(), example.getValue());
                assertThat(cache.containsKey(example.getKey())).isTrue();
                Object actual = cache.get(example.getKey());

                // The value read back is compared field by field, with lastUpdated excluded, so
                // only the remaining fields must match the written object.
                assertThat(actual)
                        .usingRecursiveComparison()
                        .ignoringFields("lastUpdated")
                        .isEqualTo(example.getValue());
            }
        }
    }

    /**
     * Base test class.
     */
    abstract class Base extends ThinClientTestBase {

        /**
         * The cache instance.
         */
        private ClientCache<Integer, String> cache;

        /**
         * Never written, so its primary size must be zero.
         */
        private ClientCache<Integer, Integer> emptyCacheForSizeTests;

        /**
         * Gets key 1 on every setup, so it holds one entry.
         */
        private ClientCache<Integer, Integer> singletonCacheForSizeTests;

        /**
         * Opens the three caches by name on each test run. TestCache may still hold keys from
         * earlier tests.
         */
        @BeforeEach
        void setUpCacheInstance() {
            ClientCacheConfiguration cacheCfg = new ClientCacheConfiguration()
                    .setName("TestCache")
                    .setQueryEntities(new QueryEntity(Integer.class, String.class));
            this.cache = client.getOrCreateCache(cacheCfg);

            // Empty cache for testing purposes
            ClientCacheConfiguration emptyCacheCfg = new ClientCacheConfiguration()
                    .setName("EmptyCacheForSizeTests")
                    .setQueryEntities(new QueryEntity(Integer.class, Integer.class));
            emptyCacheForSizeTests = client.getOrCreateCache(emptyCacheCfg);

            ClientCacheConfiguration singletonCacheCfg = new ClientCacheConfiguration()
                    .setName("SingletonCacheForSizeTests")
                    .setQueryEntities(new QueryEntity(Integer.class, Integer.class));
            singletonCacheForSizeTests = client.getOrCreateCache(singletonCacheCfg);
            // Overwriting the same key keeps the size at one even when the cache already existed.
            singletonCacheForSizeTests.put(1, 1);
        }

        /**
         * Writes, reads back, then asserts presence and equality before returning the read value.
         * Callers use that value inside assumption lambdas, and a failed assertion there
         * propagates as a test failure, not a skip.
         */
        private <K,V> V readAfterWrite(ClientCache<K, V> cache, K key, V val) {
            cache.put(key, val);

            V actual = cache.get(key);
            assertTrue(cache.containsKey(key));
            assertEquals(val, actual);

            return actual;
        }

        /**
         * Shortcut bound to TestCache. The int key is boxed to Integer.
         */
        private String readAfterWrite(int key, String val) {
            return readAfterWrite(cache, key, val);
        }

        @Test
        void readAfterWriteTest() {
            int key = 1;
            String val = "VALUE_" + key;
            readAfterWrite(key, val);
        }

        @Test
        void putMustOverridePreviousValue() {
            int key = 1;
            String expected = "NEW_VALUE";
            // The lambda cannot assign a local, so the holder carries the value read back out of
            // it.
            MutableObject<String> prevValue = new MutableObject<>();
            // It could also be possible that this key does not have any entry for testing purposes
            assumeTrue(() -> {
                prevValue.setValue(readAfterWrite(key, "PREV_VALUE"));
                // The assumption holds when the first write read back a non-null value that is not
                // the same reference as expected.
                return prevValue.getValue() != null && prevValue.getValue() != expected;
            });

            // The second write to key 1 must replace PREV_VALUE, which readAfterWrite confirms
            // through get.
            readAfterWrite(key, expected);
        }

        @Test
        void putIfAbsent() {
            // Setup
            int key = 15;
            String expected = "NEW_VALUE";
            String unexpected = "UNEXPECTED_VALUE";

            // Key 15 must be absent at the start, otherwise the test is skipped.
            assumeFalse(cache.containsKey(key));

            // The first call stores the value and returns true. The second call returns false and
            // must leave NEW_VALUE in place.
            boolean status = cache.putIfAbsent(key, expected);
            assertTrue(status);
            assertEquals(expected, cache.get(key));

            assertFalse(cache.putIfAbsent(key, unexpected));
            assertEquals(expected, cache.get(key));
        }

        @Test
        void putAllReadAfterWrite() {
            // Inserting values
            Map<Integer, String> values = Map.of(
                    1, "VALUE_1",
                    2, "VALUE_2",
                    3, "VALUE_3"
            );
            // Three entries in one call. Other tests also call this method as setup for keys 1 to
            // 3.
            cache.putAll(values);

            // Verifying values
            assertAll(values.entrySet().stream().map(e -> () -> assertEquals(e.getValue(), cache.get(e.getKey()))));
        }

        @Test
        void removeExistingKey() {
            int key = 0;
            // Ensures key 0 exists. If the helper's assertions fail, the test fails.
            assumeTrue(() -> readAfterWrite(key, "TO_DELETE") != null);

            // Returns true only because an entry was present.
            assertTrue(cache.remove(key));
            assertFalse(cache.containsKey(key));
        }

        @Test
        void removeNonExistingKey() {
            // No test writes key -1.
            int key = -1;
            assumeFalse(cache.containsKey(key));

            assertFalse(cache.remove(key));
        }

        @Test
        void removeKV() {
            int key = 0;
            String expectedVal = "TO_DELETE";
            assumeTrue(() -> readAfterWrite(key, expectedVal) != null);

            // The two-argument remove deletes only when the stored value equals the given one.
            assertTrue(cache.remove(key, expectedVal));
            assertFalse(cache.containsKey(key));
        }

        @Test
        void removeKVWithDifferentValue() {
            int key = 0;
            assumeTrue(() -> readAfterWrite(key, "TO_DELETE") != null);

            // A value mismatch returns false and keeps the entry.
            assertFalse(cache.remove(key, "ANOTHER_VALUE"));
            assertTrue(cache.containsKey(key));
        }

        @Test
        void removeKVNonExistingKey() {
            int key = 0;
            String expectedVal = "TO_DELETE";
            // Key 0 is written by other tests, so a leftover entry skips this one.
            assumeFalse(cache.containsKey(key));

            assertFalse(cache.remove(key, expectedVal));
        }

        @Test
        void removeAllElements() {
            // Reuses the putAll test as setup for keys 1 to 3. The lambda returns true, so only a
            // thrown assertion stops the test.
            assumeTrue(() -> { putAllReadAfterWrite(); return true; });
            List<Integer> knownKeys = List.of(1, 2, 3);
            // Primary size may exceed 3 because other tests leave keys behind.
            assumeTrue(cache.size(CachePeekMode.PRIMARY) >= knownKeys.size());
            assumeTrue(knownKeys.stream().allMatch(i -> cache.containsKey(i)));

            // Removes every entry, not only the known keys, so the unfiltered size must then be 0.
            cache.removeAll();

            assertAll(knownKeys.stream().map(i -> () -> assertFalse(cache.containsKey(i))));
            assertEquals(0, cache.size());
        }

        @Test
        void removeAllCollectionKeys() {
            assumeTrue(() -> { putAllReadAfterWrite(); return true; });
            List<Integer> knownKeys = List.of(1, 2, 3);
            int initialSize = cache.size(CachePeekMode.PRIMARY);
            assumeTrue(initialSize >= knownKeys.size());
            assumeTrue(knownKeys.stream().allMatch(i -> cache.containsKey(i)));
            // Key 5 must be absent, so removing {1, 3, 5} deletes exactly two entries. For
            // example, a size of 4 drops to 2.
            assumeFalse(cache.containsKey(5));

            cache.removeAll(Set.of(1, 3, 5));

            assertFalse(cache.containsKey(1));
            assertTrue(cache.containsKey(2));
            assertFalse(cache.containsKey(3));
            assertEquals(initialSize - 2, cache.size());
        }

        @Test
        void containsTrue() {
            int key = 11;
            String val = "SOME_VALUE";
            assumeTrue(() -> readAfterWrite(key, val) != null);

            assertTrue(cache.containsKey(key));
        }

        @Test
        void containsFalse() {
            int key = 10;
            // A null get means the key has no entry. containsKey must then agree.
            assumeTrue(cache.get(key) == null);
            assertFalse(cache.containsKey(key));
        }

        @Test
        void containsAllTrue() {
            // range(1, 10) yields keys 1 through 9, nine in all.
            Set<Integer> keys = IntStream.range(1, 10).boxed().collect(Collectors.toSet());
            String val = "SOME_VALUE";
            assumeTrue(() -> keys.stream().map(i -> readAfterWrite(i, val)).allMatch(Objects::nonNull));

            assertTrue(cache.containsKeys(keys));
        }

        @Test
        void containsAllFalse() {
            Set<Integer> keys = IntStream.range(1, 10).boxed().collect(Collectors.toSet());
            String val = "SOME_VALUE";
            assumeTrue(() -> keys.stream().map(i -> readAfterWrite(i, val)).allMatch(Objects::nonNull));
            // Removing key 7 leaves 8 of the 9 keys, so containsKeys must be false.
            assumeTrue(cache.remove(7));

            assertFalse(cache.containsKeys(keys));
        }

        @Disabled("TODO: Enabled when IGNITE-22568 is implemented")
        @Test
        void getAndPutIfAbsentWhenAbsent() {
            int key = 100;
            String expected = "SAMPLE_VALUE";

            // Key 100 must be absent, so the returned previous value is expected to be null.
            assertFalse(() -> cache.containsKey(100));
            String ret = cache.getAndPutIfAbsent(key, expected);

            assertThat(ret).isNull();
        }

        @Disabled("TODO: Enabled when IGNITE-22568 is implemented")
        @Test
        void getAndPutIfAbsentWhenExists() {
            int key = 101;
            String expected = "INITIAL_VALUE";

            // Unlike the assume guards elsewhere, a failed initial write here fails the test.
            assertTrue(() -> readAfterWrite(key, expected) != null);
            String ret = cache.getAndPutIfAbsent(key, "NEW_VALUE");
            assertEquals(expected, ret);
        }

        /**
         * Shares TestCache from the enclosing Base, with its per-test setup.
         */
        @Nested
        class ClearTests {

            @Test
            void clearExistingKey() {
                int key = 200;
                assumeTrue(() -> readAfterWrite(key, "SOME_VALUE") != null);

                // clear(key) must remove the entry so containsKey turns false.
                cache.clear(key);

                assertFalse(cache.containsKey(key));
            }

            @Test
            void clearUnknownKey() {
                int key = 201;
                assumeFalse(cache.containsKey(key));

                // Clearing an absent key must complete and leave it absent.
                cache.clear(key);

                assertFalse(cache.containsKey(key));
            }

            @Test
            void clearAll() {
                assumeTrue(() -> { putAllReadAfterWrite(); return true; });
                List<Integer> knownKeys = List.of(1, 2, 3);
                assumeTrue(cache.size(CachePeekMode.PRIMARY) >= knownKeys.size());
                assumeTrue(knownKeys.stream().allMatch(i -> cache.containsKey(i)));

                cache.clear();

                assertAll(knownKeys.stream().map(i -> () -> assertFalse(cache.containsKey(i))));
                // Checks primary size rather than the unfiltered size used in removeAllElements.
                assertEquals(0, cache.size(CachePeekMode.PRIMARY));
            }

            @Test
            void clearCollection() {
                assumeTrue(() -> { putAllReadAfterWrite(); return true; });
                List<Integer> knownKeys = List.of(1, 2, 3);
                int initialSize = cache.size(CachePeekMode.PRIMARY);
                assumeTrue(initialSize >= knownKeys.size());
                assumeTrue(knownKeys.stream().allMatch(i -> cache.containsKey(i)));
                assumeFalse(cache.containsKey(5));

                // Key 5 is absent, so only keys 1 and 3 go. The size drops by exactly 2.
                cache.clearAll(Set.of(1, 3, 5));

                assertFalse(cache.containsKey(1));
                assertTrue(cache.containsKey(2));
                assertFalse(cache.containsKey(3));
                assertEquals(initialSize - 2, cache.size(CachePeekMode.PRIMARY));
            }
        }

        /**
         * Uses dedicated caches so the counts do not depend on TestCache leftovers.
         */
        @Nested
        class SizeTests {
            @Test
            void sizeIntEmptyCache() {
                int size = emptyCacheForSizeTests.size(CachePeekMode.PRIMARY);
                assertEquals(0, size);
            }

            @Test
            void sizeIntSingletonCache() {
                int size = singletonCacheForSizeTests.size(CachePeekMode.PRIMARY);
                assertEquals(1, size);
            }
        }

        /**
         * The PER_CLASS lifecycle lets the non-static readAfterWriteArgs serve as a MethodSource
         * factory inside this inner class.
         */
        @SuppressWarnings("unused")
        @TestInstance(TestInstance.Lifecycle.PER_CLASS)
        @Nested
        class CollectionsTest {

            /**
             * Three cases: a List value, an int array and a String array, each with its declared
             * value class.
             */
            List<Arguments> readAfterWriteArgs() {
                return List.of(
                        Arguments.of(List.class, List.of(1, 20, 50)),
                        Arguments.of(int[].class, new int[]{123, 432, 1}),
                        Arguments.of(String[].class, new String[]{"123", "432", "1"})
                );
            }

            @SuppressWarnings("ConstantConditions")
            @ParameterizedTest
            @MethodSource("readAfterWriteArgs")
            <T> void readAfterWrite(Class<T> collectionType, T collection, TestInfo info) {
                int key = 1;

                ClientCacheConfiguration cacheCfg = new ClientCacheConfiguration()
                        .setName("IntArrayCache" + info.hashCode())
                        .setQueryEntities(new QueryEntity(Integer.class, collectionType));
                ClientCache<Object, Object> cache = client.getOrCreateCache(cacheCfg);

                // Action
                cache.put(key, collection);

                //Verify
                assertThat(cache.containsKey(key)).isTrue();
                Object actual = cache.get(key);
                // The object read back must equal the collection that was written.
                assertThat(actual).isEqualTo(collection);
            }
        }
    }
}
