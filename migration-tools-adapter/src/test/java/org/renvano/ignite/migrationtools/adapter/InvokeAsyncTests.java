/*
 * Runs entry processors through the adapter's invoke and invokeAsync on tables typed by hints
 * registered before each test, mostly through a withKeepBinary view. The processors here read a
 * value, remove an entry, rewrite binary fields, add an argument to a field, or increment slowly.
 * The last two run on a separately built adapter whose compute jobs load classes from the
 * cluster's adapter-libs unit. The concurrency test checks that, for two overlapping invocations
 * on one key, the stored count equals the number that succeeded.
 */
package org.renvano.ignite.migrationtools.adapter;

import static org.renvano.ignite.migrationtools.commons.tablemanagement.TableTypeRegistry.typeHints;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.cache.processor.EntryProcessor;
import javax.cache.processor.EntryProcessorException;
import javax.cache.processor.MutableEntry;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteException;
import org.apache.ignite.binary.BinaryObject;
import org.apache.ignite.binary.BinaryObjectBuilder;
import org.apache.ignite.lang.IgniteFuture;
import org.apache.ignite3.deployment.DeploymentUnit;
import org.renvano.ignite.migrationtools.tests.containers.Ignite3ClusterContainer;
import org.renvano.ignite.migrationtools.tests.models.SimplePOJO;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.ValueSource;

public class InvokeAsyncTests extends ThickClientTestBase {

    /**
     * Each row gives a cache name, a key and a value whose Java types match the hints registered
     * for that name in addTypeHints. For example, KV_Cache_2 takes key 1 and value 10000 as
     * Integer, Integer.
     */
    private static Stream<Arguments> testInvokeAsyncArgs() {
        return Stream.of(
            Arguments.of("KV_Cache_1", 100, "MY_SAMPLE_STR"),
            Arguments.of("KV_Cache_2", 1, 10_000),
            Arguments.of("KV_Cache_4", "ID-1", "MY_SAMPLE_STR_2"),
            Arguments.of("KV_Cache_5", "ID-1", 1000)
        );
    }

    /**
     * Runs before every test so that each getOrCreateCache below finds typed hints for its name.
     * KV_Cache_3 is used only by the POJO tests.
     */
    @BeforeEach
    void addTypeHints() {
        this.tableTypeRegistry.registerTypesForTable("KV_Cache_1",  typeHints(Integer.class, String.class));
        this.tableTypeRegistry.registerTypesForTable("KV_Cache_2",  typeHints(Integer.class, Integer.class));
        this.tableTypeRegistry.registerTypesForTable("KV_Cache_3",  typeHints(Integer.class, SimplePOJO.class));
        this.tableTypeRegistry.registerTypesForTable("KV_Cache_4",  typeHints(String.class, String.class));
        this.tableTypeRegistry.registerTypesForTable("KV_Cache_5",  typeHints(String.class, Integer.class));
    }

    @ParameterizedTest
    @MethodSource("testInvokeAsyncArgs")
    <K, V> void testInvokeAsyncWithSimpleProcessor(String cacheName, K key, V val) {
        IgniteCache<K, V> cache = this.client.getOrCreateCache(cacheName);
        cache.put(key, val);

        assertEquals(val, cache.get(key));

        // SimpleObjectProcessor leaves the entry alone and returns its value. Through the
        // keep-binary view these scalar values come back as the same objects that were put, so the
        // result must equal val.
        IgniteFuture<V> fut = cache.<K, V>withKeepBinary().invokeAsync(key, new SimpleObjectProcessor<>());
        // The timeout makes a job that never finishes fail the test instead of hanging it.
        V retrievedVal = fut.get(10, TimeUnit.SECONDS);

        assertEquals(val, retrievedVal);
    }

    @Test
    void testInvokeAsyncWithIntegerPOJO() {
        int key = 100;
        SimplePOJO pojo = new SimplePOJO("simple-name", 1000, BigDecimal.ONE);

        IgniteCache<Integer, SimplePOJO> cache = this.client.getOrCreateCache("KV_Cache_3");
        cache.put(key, pojo);

        // The keep-binary view hands the processor a BinaryObject, not a SimplePOJO. The processor
        // doubles amount (1000 → 2000), multiplies decimalAmount by ten (1 → 10) and returns the
        // new amount.
        IgniteFuture<Integer> fut = cache.<Integer, BinaryObject>withKeepBinary().invokeAsync(key, new BinaryObjectMutableProcessor());
        Integer retrievedVal = fut.get(10, TimeUnit.SECONDS);

        assertEquals(pojo.getAmount() * 2, retrievedVal);

        // Reading through the typed, non-binary cache checks that the binary edits were stored and
        // still deserialize. ONE × TEN gives 10 with scale 0, which equals BigDecimal.TEN.
        SimplePOJO actual = cache.get(key);
        assertEquals(pojo.getName(), actual.getName());
        assertEquals(2000, actual.getAmount());
        assertEquals(BigDecimal.TEN, actual.getDecimalAmount());
    }

    @Test
    void testInvokeAsyncRemovingPOJOEntry() {
        IgniteCache<Integer, SimplePOJO> cache = this.client.getOrCreateCache("KV_Cache_3");
        cache.put(200, new SimplePOJO("removed", 1, BigDecimal.ONE));

        // get blocks until the removal is done, so containsKey sees the result.
        cache.<Integer, BinaryObject>withKeepBinary().invokeAsync(200, new RemovingProcessor<>()).get(10, TimeUnit.SECONDS);

        assertFalse(cache.containsKey(200));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void concurrentInvokesLoseNoUpdate(boolean keepBinary) {
        // Uses its own adapter so that the cluster can load SlowIncrementProcessor from the
        // adapter-libs unit. try-with-resources closes it at the end.
        try (Ignite adapter = adapterWithProcessorsUnit(false)) {
            IgniteCache<Integer, Integer> cache = adapter.getOrCreateCache("KV_Cache_2");
            IgniteCache<Integer, Integer> target = keepBinary ? cache.withKeepBinary() : cache;
            // The seed value is written through the plain view, whatever keepBinary is.
            cache.put(7, 0);

            // Two invocations are started on key 7 before either is awaited. Each sleeps one
            // second, so they overlap on the server.
            List<IgniteFuture<Integer>> futures = Stream.generate(() -> target.invokeAsync(7, new SlowIncrementProcessor()))
                    .limit(2).collect(Collectors.toList());
            // An invocation that ends in IgniteException counts as not applied. The 60-second wait
            // leaves room for both sleeps and any retry.
            long applied = futures.stream().filter(fut -> {
                try {
                    fut.get(60, TimeUnit.SECONDS);
                    return true;
                } catch (IgniteException e) {
                    return false;
                }
            }).count();

            // An invocation either fails or is counted; none is overwritten by the other.
            assertTrue(applied > 0);
            // If both succeed the value must be 2, and if one fails it must be 1. A lost update
            // would show as applied 2 with a stored value of 1.
            assertEquals(applied, cache.get(7).longValue());
        }
    }

    @Test
    void invokeLeavesExtraFieldsEntryReadable() {
        // Registered here rather than in addTypeHints because only this test uses KV_Cache_6.
        this.tableTypeRegistry.registerTypesForTable("KV_Cache_6", typeHints(Integer.class, SimplePOJO.class));
        try (Ignite adapter = adapterWithProcessorsUnit(true)) {
            IgniteCache<Integer, SimplePOJO> cache = adapter.getOrCreateCache("KV_Cache_6");
            cache.put(1, new SimplePOJO("Emma", 300, BigDecimal.ONE));

            // Synchronous invoke with argument 5: 300 + 5 = 305 is returned. The get that follows
            // checks that the rewritten entry, stored with extra fields allowed, still reads back
            // as a SimplePOJO.
            assertEquals(305, cache.invoke(1, new AddAmountProcessor(), 5));
            assertEquals(305, cache.get(1).getAmount());
        }
    }

    /** An adapter whose jobs load the processors' and values' classes from the unit of the compute adapter libs. */
    private Ignite adapterWithProcessorsUnit(boolean allowExtraFields) {
        // The selector ignores its argument and always names the adapter-libs unit. The registry
        // is shared with the test, so hints registered on it apply to this adapter too.
        return IgniteAdapter.builder(AI3_CLUSTER.clientBuilder().build()).tableTypeRegistry(this.tableTypeRegistry)
                .allowExtraFields(allowExtraFields)
                .computeDeploymentUnitsSelector(c -> List.of(new DeploymentUnit(Ignite3ClusterContainer.COMPUTE_ADAPTER_LIBS_UNIT, "1.0.0")))
                .build();
    }

    /** Adds its argument to the amount and returns the new amount. */
    private static class AddAmountProcessor implements EntryProcessor<Integer, SimplePOJO, Integer> {

        @Override
        public Integer process(MutableEntry<Integer, SimplePOJO> entry, Object... arguments) throws EntryProcessorException {
            SimplePOJO pojo = entry.getValue();
            // arguments[0] must be an Integer; without one, process throws before setValue. The
            // return value is read after setValue, so it is the new amount.
            entry.setValue(new SimplePOJO(pojo.getName(), pojo.getAmount() + (Integer) arguments[0], pojo.getDecimalAmount()));
            return entry.getValue().getAmount();
        }
    }

    /** Adds one to the value after a pause, so that invocations on one key overlap. */
    private static class SlowIncrementProcessor implements EntryProcessor<Integer, Integer, Integer> {

        @Override
        public Integer process(MutableEntry<Integer, Integer> entry, Object... arguments) throws EntryProcessorException {
            // The value is read before the pause. Two overlapping runs without per-key exclusion
            // would both read 0 and both write 1, which is the lost update the concurrency test
            // looks for.
            int value = entry.getValue();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Interruption is wrapped so that it surfaces as a failed invocation rather than a
                // silent one.
                throw new EntryProcessorException(e);
            }
            entry.setValue(value + 1);
            return value + 1;
        }
    }

    /**
     * Returns the current value and leaves the entry unchanged, so an invocation acts as a read.
     */
    private static class SimpleObjectProcessor<K, V> implements EntryProcessor<K, V, V> {

        @Override
        public V process(MutableEntry<K, V> entry, Object... arguments) throws EntryProcessorException {
            return entry.getValue();
        }
    }

    /**
     * Removes the entry; the returned null becomes the future's result.
     */
    private static class RemovingProcessor<K, V> implements EntryProcessor<K, V, Void> {

        @Override
        public Void process(MutableEntry<K, V> entry, Object... arguments) throws EntryProcessorException {
            entry.remove();
            return null;
        }
    }

    /**
     * Works on the binary form and needs an int field named amount and a BigDecimal field named
     * decimalAmount.
     */
    private static class BinaryObjectMutableProcessor implements EntryProcessor<Integer, BinaryObject, Integer> {

        @Override
        public Integer process(MutableEntry<Integer, BinaryObject> entry, Object... arguments) throws EntryProcessorException {
            // The builder starts from the current value, so fields not set below, such as the
            // name, are kept.
            BinaryObjectBuilder builder = entry.getValue().toBuilder();

            int prevAmount = entry.getValue().field("amount");
            builder.setField("amount", prevAmount * 2);

            BigDecimal prevDecimal = entry.getValue().field("decimalAmount");
            builder.setField("decimalAmount", prevDecimal.multiply(BigDecimal.TEN));

            entry.setValue(builder.build());

            // Read after setValue, so it returns the doubled amount, for example 2000 from 1000.
            return entry.getValue().field("amount");
        }
    }
}
