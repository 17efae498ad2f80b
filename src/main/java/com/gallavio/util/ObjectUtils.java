package com.gallavio.util;

import functional.BundleSupplier;

/**
 * Object utilities
 */
public class ObjectUtils {

    /**
     * Suppliers are called in order, and the ones after the first non-null result are never
     * called. With no suppliers, or all returning null, the result is null.
     */
    public static <T> T firstNonNull(BundleSupplier<T>... suppliers) {
        for (BundleSupplier<T> supplier : suppliers) {
            T value = supplier.get();
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public static void requireNonNull(Object obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
    }

    /**
     * Calls a Supplier-like functional interface, but handles exceptions internally
     * by returning the default value.
     */
    public static <T> T getOrDefault(ThrowingSupplier<T> supplier, T defaultValue) {
        try {
            // A null result is returned as null; the default is used only when an Exception is
            // thrown. Errors are not caught.
            return supplier.get();
        } catch (Exception ignored) {
        }
        return defaultValue;
    }

    /**
     * Like a supplier, but with the ability to throw.
     */
    public interface ThrowingSupplier<T> {
        T get() throws Exception;
    }
}
