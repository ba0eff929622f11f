package org.apache.ignite.migrationtools.types;

import org.jetbrains.annotations.Nullable;

/**
 * A field of an inspected class that can become a column: its name, and the name of its type as
 * Class.forName takes it (primitives boxed).
 */
public class InspectedField {
    @Nullable
    private final String fieldName;

    private final String typeName;

    public InspectedField(@Nullable String fieldName, String typeName) {
        this.fieldName = fieldName;
        this.typeName = typeName;
    }

    public @Nullable String fieldName() {
        return this.fieldName;
    }

    public String typeName() {
        return this.typeName;
    }
}
