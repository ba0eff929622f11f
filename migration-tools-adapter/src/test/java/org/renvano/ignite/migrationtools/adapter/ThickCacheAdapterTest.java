/*
 * These tests drive the Ignite 2 style IgniteCache API through an Ignite view that IgniteAdapter
 * builds over an AI3_CLUSTER client, covering put, get, remove, clear, size, entry lookup,
 * iteration, scan queries and destroy. The shared tests live in the abstract Base, and JUnit runs
 * them through the nested subclasses WithoutExtraFields and WithExtraFields, which differ in the
 * allowExtraFields flag and add tests of their own. Before each test,
 * ThickClientTestBase.setupClient opens the client and type registry, and then
 * Base.setUpCacheInstance opens three caches on that client. Many tests write their starting state
 * inside assumeTrue or assumeFalse, so a precondition that does not hold skips the test instead of
 * failing it.
 */
package org.renvano.ignite.migrationtools.adapter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static org.junit.jupiter.params.provider.Arguments.arguments;
import static org.renvano.ignite.migrationtools.commons.tablemanagement.TableTypeRegistry.typeHints;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.cache.Cache;

import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteException;
import org.apache.ignite.cache.CacheEntry;
import org.apache.ignite.cache.CachePeekMode;
import org.apache.ignite.cache.QueryEntity;
import org.apache.ignite.cache.query.ScanQuery;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.examples.model.Organization;
import org.renvano.ignite.migrationtools.tests.models.SimplePOJO;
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

public class ThickCacheAdapterTest {

    /** A value class with a field named like the SQL keyword YEAR. */
    public static class Car {
        /**
         * Package-private fields with no accessors or equals; the test sets them directly and
         * compares the read-back object field by field.
         */
        String make;
        int year;
    }

    /** A value class with final fields and no default constructor. */
    public static class Point {
        /**
         * Only the constructor can set these final fields, so reading a Point back must restore
         * both x and y without a no-argument constructor.
         */
        private final int x;
        private final int y;

        /**
         * This is the only constructor, which is why finalFieldsWithoutDefaultConstructor builds
         * its adapter with allowNonDefaultConstructors(true).
         */
        Point(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    abstract class Base extends ThickClientTestBase {

        /**
         * Shared Integer-to-String cache named TestCache, opened with getOrCreateCache before
         * every test. Tests that need a key to be absent check that with an assumption first
         * instead of relying on an empty cache.
         */
        private IgniteCache<Integer, String> cache;

        /** Cache used to test the {@link IgniteCache#size(CachePeekMode...)} and {@link IgniteCache#sizeLong(CachePeekMode...)} methods. */
        private IgniteCache<Integer, Integer> emptyCacheForSizeTests;

        /**
         * After setup it always holds the single entry 1 -> 1; the destroy tests also use it as
         * the cache they drop.
         */
        private IgniteCache<Integer, Integer> singletonCacheForSizeTests;

        /**
         * Puts the value, reads it back, and asserts both presence and equality before returning
         * what was read. For a non-null val, a normal return therefore gives a non-null result,
         * which is what the callers' `!= null` assumptions test.
         */
        private <K, V> V readAfterWrite(IgniteCache<K, V> cache, K key, V val) {
            cache.put(key, val);
            V actual = cache.get(key);
            assertTrue(cache.containsKey(key));
            assertEquals(val, actual);
            return actual;
        }

        @BeforeEach
        void setUpCacheInstance() {
            CacheConfiguration<Integer, String> cacheCfg = new CacheConfiguration<Integer, String>("TestCache")
                .setIndexedTypes(Integer.class, String.class);
            this.cache = client.getOrCreateCache(cacheCfg);

            CacheConfiguration<Integer, Integer> emptyCacheCfg = new CacheConfiguration<Integer, Integer>("EmptyCacheForSizeTests")
                .setIndexedTypes(Integer.class, Integer.class);
            this.emptyCacheForSizeTests = client.getOrCreateCache(emptyCacheCfg);

            CacheConfiguration<Integer, Integer> singletonCacheCfg = new CacheConfiguration<Integer, Integer>("SingletonCacheForSizeTests")
                .setIndexedTypes(Integer.class, Integer.class);
            this.singletonCacheForSizeTests = client.getOrCreateCache(singletonCacheCfg);
            // Putting the same key on every run keeps the size at exactly 1, even if the cache
            // already existed.
            singletonCacheForSizeTests.put(1, 1);
        }

        /**
         * Shorthand for the shared String cache that most tests use.
         */
        private String readAfterWrite(int key, String val) {
            return readAfterWrite(this.cache, key, val);
        }

        @Test
        void readAfterWriteTest() {
            readAfterWrite(1, "VALUE_1");
        }

        @Test
        void putMustOverridePreviousValue() {
            int key = 1;
            String expected = "NEW_VALUE";
            // The lambda can only capture effectively final locals, so the value read back is
            // passed out through this holder.
            MutableObject prevValue = new MutableObject();
            // The first write to the key happens inside the assumption; the write that follows
            // must then replace PREV_VALUE, and readAfterWrite asserts that NEW_VALUE is what gets
            // read.
            assumeTrue(() -> {
                prevValue.setValue(readAfterWrite(key, "PREV_VALUE"));
                return prevValue.getValue() != null && prevValue.getValue() != expected;
            });
            readAfterWrite(key, expected);
        }

        @Test
        void putIfAbsent() {
            int key = 15;
            String expected = "NEW_VALUE";
            String unexpected = "UNEXPECTED_VALUE";
            assumeFalse(cache.containsKey(key));
            // The first putIfAbsent on the absent key must store the value and return true. The
            // second must return false and leave the first value in place.
            boolean status = cache.putIfAbsent(key, expected);
            assertTrue(status);
            assertEquals(expected, cache.get(key));
            assertFalse(cache.putIfAbsent(key, unexpected));
            assertEquals(expected, cache.get(key));
        }

        /**
         * Also called as setup by other tests, which then rely on keys 1, 2 and 3 holding VALUE_1,
         * VALUE_2 and VALUE_3.
         */
        @Test
        void putAllReadAfterWrite() {
            Map<Integer, String> values = Map.of(
                    1, "VALUE_1",
                    2, "VALUE_2",
                    3, "VALUE_3"
            );
            cache.putAll(values);
            // With a stream of executables, assertAll runs every check and reports all mismatches
            // together instead of stopping at the first one.
            assertAll(
                    values.entrySet().stream()
                            .map(e -> () -> assertEquals(e.getValue(), cache.get(e.getKey())))
            );
        }

        @Test
        void isNeverClosed() {
            assertFalse(cache.isClosed());
            // The adapter's close() must leave the cache reporting open, so later uses of the same
            // handle still work.
            cache.close();
            assertFalse(cache.isClosed());
        }

        @Test
        void removeExistingKey() {
            int key = 0;
            assumeTrue(() -> readAfterWrite(key, "TO_DELETE") != null);
            assertTrue(cache.remove(key));
            assertFalse(cache.containsKey(key));
        }

        @Test
        void removeNonExistingKey() {
            int key = -1;
            assumeFalse(cache.containsKey(key));
            assertFalse(cache.remove(key));
        }

        @Test
        void removeKV() {
            int key = 0;
            String expectedVal = "TO_DELETE";
            assumeTrue(() -> readAfterWrite(key, expectedVal) != null);
            assertTrue(cache.remove(key, expectedVal));
            assertFalse(cache.containsKey(key));
        }

        @Test
        void removeKVWithDifferentValue() {
            int key = 0;
            assumeTrue(() -> readAfterWrite(key, "TO_DELETE") != null);
            assertFalse(cache.remove(key, "ANOTHER_VALUE"));
            assertTrue(cache.containsKey(key));
        }

        /**
         * Other tests write key 0 into the reused cache, so the assumption skips this test when
         * the key is already present.
         */
        @Test
        void removeKVNonExistingKey() {
            int key = 0;
            String expectedVal = "TO_DELETE";
            assumeFalse(cache.containsKey(key));
            assertFalse(cache.remove(key, expectedVal));
        }

        @Test
        void removeAllElements() {
            // The setup runs inside the assumption and always returns true, so only a failed
            // assertion inside putAllReadAfterWrite stops the test.
            assumeTrue(() -> {
                putAllReadAfterWrite();
                return true;
            });
            List<Integer> knownKeys = List.of(1, 2, 3);
            assumeTrue(cache.size(CachePeekMode.PRIMARY) >= knownKeys.size());
            assumeTrue(knownKeys.stream().allMatch(i -> cache.containsKey(i)));

            cache.removeAll();

            assertAll(
                    knownKeys.stream()
                            .map(i -> () -> assertFalse(cache.containsKey(i)))
            );
            // removeAll() with no arguments must leave nothing; only PRIMARY counts are supported.
            assertEquals(0, cache.size(CachePeekMode.PRIMARY));
        }

        @Test
        void removeAllCollectionKeys() {
            assumeTrue(() -> {
                putAllReadAfterWrite();
                return true;
            });
            List<Integer> knownKeys = List.of(1, 2, 3);
            int initialSize = cache.size(CachePeekMode.PRIMARY);
            assumeTrue(initialSize >= knownKeys.size());
            assumeTrue(knownKeys.stream().allMatch(i -> cache.containsKey(i)));
            assumeFalse(cache.containsKey(5));

            // Key 5 is absent, so only 1 and 3 go. For example, an initial size of 3 must drop to
            // 1, with only key 2 left.
            cache.removeAll(Set.of(1, 3, 5));

            assertFalse(cache.containsKey(1));
            assertTrue(cache.containsKey(2));
            assertFalse(cache.containsKey(3));
            assertEquals(initialSize - 2, cache.size(CachePeekMode.PRIMARY));
        }

        @Test
        void containsTrue() {
            assumeTrue(() -> readAfterWrite(11, "SOME_VALUE") != null);
            assertTrue(cache.containsKey(11));
        }

        @Test
        void containsFalse() {
            // The precondition uses get instead of containsKey, so this checks that the two
            // methods agree on an absent key.
            assumeTrue(cache.get(10) == null);
            assertFalse(cache.containsKey(10));
        }

        @Test
        void containsAllTrue() {
            // range(1, 10) excludes its end, so the set holds the nine keys 1 to 9.
            Set<Integer> keys = IntStream.range(1, 10).boxed().collect(Collectors.toSet());
            assumeTrue(() -> keys.stream()
                    .map(i -> readAfterWrite(i, "SOME_VALUE"))
                    .allMatch(Objects::nonNull));
            assertTrue(cache.containsKeys(keys));
        }

        @Test
        void containsAllFalse() {
            Set<Integer> keys = IntStream.range(1, 10).boxed().collect(Collectors.toSet());
            assumeTrue(() -> keys.stream()
                    .map(i -> readAfterWrite(i, "SOME_VALUE"))
                    .allMatch(Objects::nonNull));
            // Removing 7 leaves exactly one of the nine keys missing, and that one key is enough
            // to make containsKeys return false.
            assumeTrue(cache.remove(7));
            assertFalse(cache.containsKeys(keys));
        }

        /**
         * Checks that getAndPutIfAbsent on an absent key returns null.
         */
        @Disabled("TODO: Enabled when IGNITE-22568 is implemented")
        @Test
        void getAndPutIfAbsentWhenAbsent() {
            int key = 100;
            String expected = "SAMPLE_VALUE";
            assertFalse(() -> cache.containsKey(100));

            String ret = cache.getAndPutIfAbsent(key, expected);

            assertThat(ret).isNull();
        }

        /**
         * Checks that getAndPutIfAbsent on an existing key returns the stored value.
         */
        @Disabled("TODO: Enabled when IGNITE-22568 is implemented")
        @Test
        void getAndPutIfAbsentWhenExists() {
            int key = 101;
            String expected = "INITIAL_VALUE";
            assertTrue(() -> readAfterWrite(key, expected) != null);

            String ret = cache.getAndPutIfAbsent(key, "NEW_VALUE");
            assertEquals(expected, ret);
        }

        @Test
        void destroyTable() {
            String cacheName = singletonCacheForSizeTests.getName();
            assumeTrue(client.cache(cacheName) != null);

            // Setup recreates this cache before every test, so dropping it here does not affect
            // the other tests.
            singletonCacheForSizeTests.destroy();

            assertThat(client.cache(cacheName)).isNull();
        }

        @Test
        void destroyTableDoesNotExist() {
            // The test expects cacheNames() to list the upper-cased form of the name, and a lookup
            // by that form to return null after destroy.
            String cacheName = singletonCacheForSizeTests.getName().toUpperCase();
            assumeTrue(client.cacheNames().contains(cacheName));

            singletonCacheForSizeTests.destroy();

            assertThat(client.cache(cacheName)).isNull();
        }

        @Test
        void scanQueryAndIteratorRemove(TestInfo info) {
            // The cache name comes from the TestInfo hash, so each test gets its own table instead
            // of sharing TestCache.
            String cacheName = "ScanCache" + Math.abs(info.hashCode());
            // The key and value types are registered for the table before createCache runs, so the
            // registry already holds them when the cache is created.
            tableTypeRegistry.registerTypesForTable(cacheName, typeHints(Integer.class, SimplePOJO.class));
            IgniteCache<Integer, SimplePOJO> pojos = client.createCache(cacheName);
            pojos.put(1, new SimplePOJO("A", 10, BigDecimal.ONE));
            pojos.put(2, new SimplePOJO("B", 20, BigDecimal.TEN));

            List<Cache.Entry<Integer, SimplePOJO>> all = pojos.query(new ScanQuery<Integer, SimplePOJO>()).getAll();
            // Scan order is not fixed, so each entry becomes a "key:name:amount" string and the
            // strings are matched in any order.
            assertThat(all).extracting(e -> e.getKey() + ":" + e.getValue().getName() + ":" + e.getValue().getAmount())
                    .containsExactlyInAnyOrder("1:A:10", "2:B:20");

            Iterator<Cache.Entry<Integer, SimplePOJO>> it = pojos.iterator();
            // Whichever entry the iterator returns first is the one removed, so the checks use its
            // key and not a fixed one. Two entries then leave a size of 1.
            Integer removed = it.next().getKey();
            it.remove();
            assertFalse(pojos.containsKey(removed));
            assertEquals(1, pojos.size());
        }

        @Test
        void fieldNamedLikeSqlKeyword(TestInfo info) {
            String cacheName = "CarCache" + Math.abs(info.hashCode());
            tableTypeRegistry.registerTypesForTable(cacheName, typeHints(Integer.class, Car.class));
            IgniteCache<Integer, Car> cars = client.createCache(cacheName);
            Car car = new Car();
            car.make = "Seat";
            car.year = 1999;

            cars.put(1, car);

            // Car has no equals, so the comparison walks the fields recursively, which includes
            // the keyword-like year.
            assertThat(cars.get(1)).usingRecursiveComparison().isEqualTo(car);
        }

        @Test
        void iterator() {
            // Setup
            assumeTrue(() -> {
                putAllReadAfterWrite();
                return true;
            });

            // Test
            List<Cache.Entry<Integer, String>> ret = IteratorUtils.toList(cache.iterator());

            // Assert
            assertThat(ret)
                    .map(entry -> Pair.of(entry.getKey(), entry.getValue()))
                    .hasSizeGreaterThanOrEqualTo(3)
                    .contains(Pair.of(1, "VALUE_1"), Pair.of(2, "VALUE_2"), Pair.of(3, "VALUE_3"));
        }

        /**
         * Mirrors the removal tests using clear and clearAll in place of remove and removeAll.
         */
        @Nested
        class ClearTests {

            @Test
            void clearExistingKey() {
                int key = 200;
                assumeTrue(() -> readAfterWrite(key, "SOME_VALUE") != null);
                cache.clear(key);
                assertFalse(cache.containsKey(key));
            }

            @Test
            void clearUnknownKey() {
                int key = 201;
                assumeFalse(cache.containsKey(key));
                // Clearing a key that is not there must complete without throwing and leave the
                // key absent.
                cache.clear(key);
                assertFalse(cache.containsKey(key));
            }

            @Test
            void clearAll() {
                assumeTrue(() -> {
                    putAllReadAfterWrite();
                    return true;
                });
                List<Integer> knownKeys = List.of(1, 2, 3);
                assumeTrue(cache.size(CachePeekMode.PRIMARY) >= knownKeys.size());
                assumeTrue(knownKeys.stream().allMatch(i -> cache.containsKey(i)));

                cache.clear();

                assertAll(
                        knownKeys.stream()
                                .map(i -> () -> assertFalse(cache.containsKey(i)))
                );
                assertEquals(0, cache.size(CachePeekMode.PRIMARY));
            }

            @Test
            void clearCollection() {
                assumeTrue(() -> {
                    putAllReadAfterWrite();
                    return true;
                });
                List<Integer> knownKeys = List.of(1, 2, 3);
                int initialSize = cache.size(CachePeekMode.PRIMARY);
                assumeTrue(initialSize >= knownKeys.size());
                assumeTrue(knownKeys.stream().allMatch(i -> cache.containsKey(i)));
                assumeFalse(cache.containsKey(5));

                // Key 5 is absent, so the same arithmetic as removeAllCollectionKeys applies: size
                // n becomes n - 2, with key 2 remaining.
                cache.clearAll(Set.of(1, 3, 5));

                assertFalse(cache.containsKey(1));
                assertTrue(cache.containsKey(2));
                assertFalse(cache.containsKey(3));
                assertEquals(initialSize - 2, cache.size(CachePeekMode.PRIMARY));
            }

        }

        /**
         * Checks the int and long size variants against the caches prepared in setup: the empty
         * cache must count 0 and the singleton must count 1.
         */
        @Nested
        class SizeTests {

            @Test
            void sizeLongEmptyCache() {
                long size = emptyCacheForSizeTests.sizeLong(CachePeekMode.PRIMARY);
                assertEquals(0, size);
            }

            @Test
            void sizeIntEmptyCache() {
                int size = emptyCacheForSizeTests.size(CachePeekMode.PRIMARY);
                assertEquals(0, size);
            }

            @Test
            void sizeLongSingletonCache() {
                long size = singletonCacheForSizeTests.sizeLong(CachePeekMode.PRIMARY);
                assertEquals(1, size);
            }

            @Test
            void sizeIntSingletonCache() {
                int size = singletonCacheForSizeTests.size(CachePeekMode.PRIMARY);
                assertEquals(1, size);
            }

        }

        @Nested
        class EntriesTests {

            @Test
            void getSingleEntry() {
                int key = 301;
                String val = "someValue";
                assumeTrue(() -> readAfterWrite(key, val) != null);
                CacheEntry<Integer, String> e = cache.getEntry(key);
                assertEquals(key, e.getKey());
                assertEquals(val, e.getValue());
            }

            @Test
            void getSingleUnknownEntry() {
                int key = 302;
                assumeFalse(cache.containsKey(key));
                // An unknown key yields null, not an entry with a null value.
                assertNull(cache.getEntry(key));
            }

            @Test
            void getAllEntries() {
                assumeTrue(() -> {
                    putAllReadAfterWrite();
                    return true;
                });
                Set<Integer> knownKeys = Set.of(1, 2, 3);
                int initialSize = cache.size(CachePeekMode.PRIMARY);
                assumeTrue(initialSize >= knownKeys.size());
                assumeTrue(knownKeys.stream().allMatch(i -> cache.containsKey(i)));
                assumeFalse(cache.containsKey(5));

                // Of the requested keys 1, 3 and 5, only 1 and 3 exist, so exactly two entries
                // must come back.
                Stream<Pair<Integer, String>> entries = cache.getEntries(Set.of(1, 3, 5)).stream()
                        .map(e -> Pair.of(e.getKey(), e.getValue()));
                assertThat(entries).hasSize(2)
                        .containsExactlyInAnyOrder(Pair.of(1, "VALUE_1"), Pair.of(3, "VALUE_3"));
            }

        }

        @TestInstance(TestInstance.Lifecycle.PER_CLASS)
        @Nested
        class CollectionsTest {

            List<Arguments> readAfterWriteArgs() {
                return List.of(
                        arguments(List.class, List.of(1, 20, 50)),
                        arguments(int[].class, new int[] { 123, 432, 1 }),
                        arguments(String[].class, new String[] { "123", "432", "1" })
                );
            }

            /**
             * Each case declares the collection class as the QueryEntity value type. AssertJ's
             * isEqualTo then compares the arrays element by element, not by reference.
             */
            @ParameterizedTest
            @MethodSource("readAfterWriteArgs")
            <T> void readAfterWrite(Class<T> collectionType, T collection, TestInfo info) {
                int key = 1;

                var cacheCfg = new CacheConfiguration<>()
                        .setName("IntArrayCache" + info.hashCode())
                        .setQueryEntities(Collections.singleton(new QueryEntity(Integer.class, collectionType)));
                IgniteCache<Object, Object> cache = client.getOrCreateCache(cacheCfg);

                // When we put the values
                cache.put(key, collection);

                // Then
                assertThat(cache.containsKey(key)).isTrue();
                Object actual = cache.get(key);
                assertThat(actual).isEqualTo(collection);
            }

        }

    }

    /**
     * Runs every Base test with allowExtraFields false, plus the tests below.
     */
    @Nested
    class WithoutExtraFields extends Base {

        @Override
        protected boolean allowExtraFields() {
            return false;
        }

        @Test
        void finalFieldsWithoutDefaultConstructor(TestInfo info) {
            String cacheName = "PointCache" + Math.abs(info.hashCode());
            tableTypeRegistry.registerTypesForTable(cacheName, typeHints(Integer.class, Point.class));
            // A separate adapter that shares the test's type registry and enables
            // allowNonDefaultConstructors; try-with-resources closes it when the test ends.
            try (Ignite adapter = IgniteAdapter.builder(AI3_CLUSTER.clientBuilder().build())
                    .tableTypeRegistry(tableTypeRegistry).allowNonDefaultConstructors(true).build()) {
                IgniteCache<Integer, Point> points = adapter.createCache(cacheName);

                points.put(1, new Point(3, 4));

                assertThat(points.get(1)).usingRecursiveComparison().isEqualTo(new Point(3, 4));
            }
        }

        @Test
        void containsKeysFailsWhenTheChecksFail(TestInfo info) {
            IgniteCache<Integer, Integer> dropped = client.createCache(new CacheConfiguration<Integer, Integer>(
                    "DroppedCache" + Math.abs(info.hashCode())).setIndexedTypes(Integer.class, Integer.class));
            // The handle still refers to the dropped cache, so containsKeys must fail with
            // IgniteException.
            dropped.destroy();

            // Runs the check in a separate thread and stops it after 30 seconds, so a call that
            // hangs on the dropped table fails instead of blocking the suite.
            assertTimeoutPreemptively(Duration.ofSeconds(30),
                    () -> assertThrows(IgniteException.class, () -> dropped.containsKeys(Set.of(1, 2))));
        }

    }

    /**
     * Runs every Base test again with allowExtraFields true, plus the nested Organization test.
     */
    @Nested
    class WithExtraFields extends Base {

        @Override
        protected boolean allowExtraFields() {
            return true;
        }

        @Nested
        class ReadAfterWriteRecursivePojo {

            @Test
            void organization(TestInfo info) {
                // Given
                var helper = new MyOrganizationsCacheTest();

                // The helper supplies both a sample key and value pair and the matching cache
                // configuration; the name suffix gives each run its own cache.
                Map.Entry<Long, Organization> example = helper.supplyExample(100);
                CacheConfiguration<Long, Organization> cacheCfg = helper.cacheConfiguration()
                        .setName("MyOrganizationCache" + info.hashCode());
                IgniteCache<Long, Organization> cache = client.getOrCreateCache(cacheCfg);

                // When we put the values
                cache.put(example.getKey(), example.getValue());

                // Then
                assertThat(cache.containsKey(example.getKey())).isTrue();
                Organization actual = cache.get(example.getKey());
                // lastUpdated is left out of the field-by-field comparison, so only the other
                // fields of the Organization must survive the round trip.
                assertThat(actual).usingRecursiveComparison().ignoringFields("lastUpdated").isEqualTo(example.getValue());
            }
        }

    }

}
