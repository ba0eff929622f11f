package org.renvano.ignite.migrationtools.adapter.converters;

/**
 * Converts values between two representations, both ways.
 *
 * @param <S> Source type.
 * @param <T> Target type.
 */
public interface TypeConverter<S, T> {
    T apply(S source);

    S revert(T target);
}
