/*
 * Bridges a BundleSupplier and java.util.Optional: a null supplier or a null supplied value both
 * become an empty Optional.
 */
package com.gallavio.util;

import java.util.Optional;

import functional.BundleSupplier;

public class OptionalUtil {

    public static <T> Optional<T> optionalOf(BundleSupplier<T> bundleSupplier) {
        return Optional.ofNullable(bundleSupplier != null ? bundleSupplier.get() : null);
    }

    public static <T> T unwrapOrNull(Optional<T> supplier) {
        return supplier.isPresent() ? supplier.get() : null;
    }

}
