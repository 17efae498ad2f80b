package com.gallavio.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Utility for the Java Set class
 */
public class SetUtils {

    /**
     * Return a set formed from all elements that are in set1 and not in set2
     *
     * @param set1   First object
     * @param set2   Second object
     * @param <Type> Type of object in the set
     */
    public static <Type> Set<Type> difference(final Set<Type> set1, final Set<Type> set2) {
        // Copying into a new HashSet leaves both inputs untouched, and the result has no ordering.
        // Example: {1,2,3} minus {2,4} gives {1,3}.
        Set<Type> difference = new HashSet<Type>(set1);
        difference.removeAll(set2);
        return difference;
    }
}
