package org.renvano.ignite.migrationtools.adapter.internal.mapper.exceptions;

/**
 * Exception thrown when {@code MapperUtils} is unable to create a binary {@code Mapper} for a given type.
 */
public class UnableToCreateMapperException extends Exception {
    public UnableToCreateMapperException(String message) {
        super(message);
    }

    public UnableToCreateMapperException(String message, Throwable cause) {
        super(message, cause);
    }
}
