/*
 * Runs a JCache entry processor, named by its class, against one key of an Ignite cache on the
 * node executing this closure. The injected Ignite instance supplies the cache. A new processor is
 * built through its no-argument constructor on every call. It sees an entry whose reads and writes
 * each go straight to the cache as separate calls.
 */
package org.renvano.ignite.migrationtools.adapter.compute.jobs;

import javax.cache.processor.EntryProcessor;
import javax.cache.processor.MutableEntry;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.lang.IgniteClosure;
import org.apache.ignite.resources.IgniteInstanceResource;

public class CacheEntryProcessorClosure<K, V, R> implements IgniteClosure<CacheEntryProcessorClosureArgs<K, V, R>, R> {
    /**
     * Set by Ignite's resource injection before apply runs.
     */
    @IgniteInstanceResource
    private Ignite ignite;

    @Override
    public R apply(CacheEntryProcessorClosureArgs<K, V, R> args) {
        IgniteCache<K, V> cache = ignite.cache(args.cacheName);

        MutableEntry<K, V> entry = new MutableEntryImpl<>(cache, args.key);

        EntryProcessor<K, V, R> processor;
        try {
            // Passing false defers static initialisation of the processor class until its
            // constructor runs.
            Class<EntryProcessor<K, V, R>> processorClass = (Class<EntryProcessor<K, V, R>>) Class.forName(args.processorClassName, false, Thread.currentThread().getContextClassLoader());
            processor = processorClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Missing classes, absent or inaccessible constructors and constructor exceptions all
            // surface here unchecked.
            throw new RuntimeException("Could not create entry processor", e);
        }

        return processor.process(entry, args.args);
    }

    private static class MutableEntryImpl<K, V> implements MutableEntry<K, V> {
        final IgniteCache<K, V> cache;
        final K key;

        MutableEntryImpl(IgniteCache<K, V> cache, K key) {
            this.cache = cache;
            this.key = key;
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public boolean exists() {
            // exists and getValue are separate cache reads, so another writer can change the entry
            // between them.
            return cache.containsKey(key);
        }

        @Override
        public void remove() {
            cache.remove(key);
        }

        @Override
        public V getValue() {
            return cache.get(key);
        }

        @Override
        public void setValue(V value) {
            cache.put(key, value);
        }

        @Override
        public <T> T unwrap(Class<T> clazz) {
            // Only this exact class unwraps; asking for MutableEntry or any other type throws.
            if (clazz == MutableEntryImpl.class) {
                return (T) this;
            }

            throw new IllegalArgumentException("Could not unwrap " + clazz.getName());
        }
    }
}
