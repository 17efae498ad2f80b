/*
 * Builds a one-element read-only list by wrapping the element in an array for
 * UnmodifiableListFactory; null is rejected.
 */
package com.gallavio.android.activities;

import java.util.List;

public final class SingletonListHelper {
    @SuppressWarnings("unchecked")
    public static <T> List<T> singletonListOf(T singleElement) {
        return UnmodifiableListFactory.unmodifiableListOf(
                (T[]) new Object[]{singleElement});
    }
}
