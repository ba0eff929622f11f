package org.apache.ignite.migrationtools.types;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ClassUtils;

/**
 * Lists the fields of a class that are stored with its instances: the non-static, non-transient
 * fields of the class and its superclasses, subclass fields first.
 */
public final class TypeInspector {
    private TypeInspector() {
    }

    /**
     * The returned list is a new, mutable one.
     */
    public static List<InspectedField> inspectType(Class<?> klass) {
        List<InspectedField> fields = new ArrayList<>();
        for (Class<?> c = klass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !f.isSynthetic()) {
                    fields.add(new InspectedField(f.getName(), ClassUtils.primitiveToWrapper(f.getType()).getName()));
                }
            }
        }
        return fields;
    }
}
