package org.renvano.ignite.migrationtools.adapter.compute;

import javax.cache.processor.MutableEntry;

public class GenericEntry<K, V> implements MutableEntry<K, V> {
    private final K keyTuple;

    private V valueTuple;

    /**
     * Set by remove and cleared by setValue, so the job knows to delete the row.
     */
    private boolean removed;

    public GenericEntry(K keyTuple, V valueTuple) {
        this.keyTuple = keyTuple;
        this.valueTuple = valueTuple;
    }

    @Override
    public boolean exists() {
        return this.valueTuple != null;
    }

    @Override
    public void remove() {
        this.valueTuple = null;
        this.removed = true;
    }

    public boolean isRemoved() {
        return this.removed;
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
        this.valueTuple = value;
        this.removed = false;
    }

    @Override
    public <T> T unwrap(Class<T> clazz) {
        if (clazz.isInstance(this)) {
            return clazz.cast(this);
        }
        throw new IllegalArgumentException("Cannot unwrap to " + clazz.getName());
    }
}
