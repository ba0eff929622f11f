package org.renvano.ignite.migrationtools.adapter.internal.mapper;

import java.lang.reflect.Field;

import org.apache.ignite3.internal.util.Factory;
import sun.misc.Unsafe;

/**
 * Creates instances of a class without calling any constructor, for classes that have no default
 * one. Every field starts at its type's default; the marshaller then fills them from the row.
 *
 * @param <T> Created class.
 */
public class UnsafeObjectFactory<T> implements Factory<T> {
    private static final Unsafe UNSAFE;

    static {
        try {
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            UNSAFE = (Unsafe) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final Class<T> targetType;

    public UnsafeObjectFactory(Class<T> targetType) {
        this.targetType = targetType;
    }

    @Override
    public T create() {
        try {
            return this.targetType.cast(UNSAFE.allocateInstance(this.targetType));
        } catch (InstantiationException e) {
            throw new IllegalStateException("Could not create an instance of " + this.targetType.getName(), e);
        }
    }
}
