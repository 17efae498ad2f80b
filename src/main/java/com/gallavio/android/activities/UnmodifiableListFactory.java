/*
 * Copies an array into a new ArrayList, throwing NullPointerException on any null element, and
 * returns a read-only view of that copy.
 */
package com.gallavio.android.activities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class UnmodifiableListFactory {
    public static <T> List<T> unmodifiableListOf(T[] elements) {
        ArrayList<T> list = new ArrayList<>(elements.length);
        for (T element : elements) {
            Objects.requireNonNull(element);
            list.add(element);
        }
        return Collections.unmodifiableList(list);
    }
}
