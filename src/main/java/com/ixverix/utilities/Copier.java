package com.ixverix.utilities;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Copies one object's state into another of the same class, so every holder of the target sees
 * the new values.
 */
public class Copier {

    /**
     * Copies every non-static, non-final field, those of superclasses included.
     */
    public static void copy(Object from, Object to) {
        for (Class<?> type = from.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(to, field.get(from));
                } catch (IllegalAccessException e) {
                    Utils.log(e.getMessage());
                }
            }
        }
    }
}
