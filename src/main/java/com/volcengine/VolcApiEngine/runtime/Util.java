/*
 * Static helpers used when values cross to JS: random ids, a registry of classes sent as JSON, and
 * a mapping from reflected types to classes.
 */
package com.volcengine.VolcApiEngine.runtime;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Shared helpers of the runtime: instance ids, the classes sent to JS as JSON, and type lookups
 * used when arguments are normalized.
 */
public class Util {
    /**
     * Classes whose objects go to JS as JSON (with an instance id) rather than as a bare id.
     */
    public static final Set<Class<?>> JsonAbleClass = Collections.synchronizedSet(new HashSet<>());

    public static String uuid() {
        // Returns a random version 4 UUID in its 36-character text form.
        return UUID.randomUUID().toString();
    }

    /**
     * The class a declared type stands for: the raw class of a parameterized type, the array class
     * of a generic array, the first bound of a type variable.
     */
    public static Class<?> getTypeClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        } else if (type instanceof ParameterizedType) {
            return getTypeClass(((ParameterizedType) type).getRawType());
        } else if (type instanceof GenericArrayType) {
            // For example, List<String>[] yields List[].class, found by building an empty array of
            // the component class and taking that array's class.
            return Array.newInstance(getTypeClass(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
        } else if (type instanceof TypeVariable) {
            // An unbounded T has Object as its only bound, so it maps to Object. T extends Number
            // & Comparable maps to Number.
            return getTypeClass(((TypeVariable<?>) type).getBounds()[0]);
        }
        // Wildcard types and null fall through to here.
        return null;
    }

    /**
     * True for classes that take a plain JS value as it is: primitives, numbers, Boolean,
     * Character, String, CharSequence and Object.
     */
    public static boolean isPrimitiveClass(Class<?> clazz) {
        // isAssignableFrom on Number covers every boxed number and also subclasses such as
        // BigDecimal. A null class throws at isPrimitive.
        return clazz.isPrimitive() || clazz == String.class || clazz == Object.class
                || clazz == CharSequence.class || Number.class.isAssignableFrom(clazz)
                || clazz == Boolean.class || clazz == Character.class;
    }
}
