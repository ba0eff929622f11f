package org.renvano.ignite.migrationtools.adapter.compute;

import javax.cache.processor.MutableEntry;

public class GenericEntry<K, V> implements MutableEntry<K, V> {
    private final K keyTuple;

    private final V valueTuple;

    public GenericEntry(K keyTuple, V valueTuple) {
        this.keyTuple = keyTuple;
        this.valueTuple = valueTuple;
    }

    @Override
    public boolean exists() {
        return false;
    }

    @Override
    public void remove() {

    }

    @Override
    public K getKey() {
        return this.keyTuple;
    }

    @Override
    public V getValue() {
        return this.valueTuple;
    }

    @Override
    public void setValue(V value) {

    }

    @Override
    public <T> T unwrap(Class<T> clazz) {
        return null;
    }
}
