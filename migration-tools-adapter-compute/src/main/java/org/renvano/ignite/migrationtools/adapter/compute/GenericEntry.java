/*
 * Holds a key and a mutable value for one entry-processor call, and records whether remove was
 * called so the caller can choose between deleting, writing and leaving the row.
 */
package org.renvano.ignite.migrationtools.adapter.compute;

import javax.cache.processor.MutableEntry;

public class GenericEntry<K, V> implements MutableEntry<K, V> {
    private final K key;

    private V value;

    /**
     * Set by remove and cleared by setValue, so the job knows to delete the row.
     */
    private boolean removed;

    public GenericEntry(K key, V value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public boolean exists() {
        // An entry set to null through setValue also reports false here, though isRemoved stays
        // false.
        return this.value != null;
    }

    @Override
    public void remove() {
        this.value = null;
        this.removed = true;
    }

    public boolean isRemoved() {
        return this.removed;
    }

    @Override
    public K getKey() {
        return this.key;
    }

    @Override
    public V getValue() {
        return this.value;
    }

    @Override
    public void setValue(V value) {
        this.value = value;
        this.removed = false;
    }

    @Override
    public <T> T unwrap(Class<T> clazz) {
        // Only this class or one of its supertypes is accepted; anything else throws.
        if (clazz.isInstance(this)) {
            return clazz.cast(this);
        }
        throw new IllegalArgumentException("Cannot unwrap to " + clazz.getName());
    }
}
