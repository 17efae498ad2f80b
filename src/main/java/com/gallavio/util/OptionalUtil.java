package com.gallavio.util;

import va.c_2;
import va.d_2;

public class OptionalUtil {

    /**
     * A null supplier yields the same result as one returning null.
     */
    public static <T> c_2<T> optionalOf(d_2<T> bundleSupplier) {
        return c_2.h(bundleSupplier != null ? bundleSupplier.get() : null);
    }

    public static <T> T unwrapOrNull(c_2<T> supplier) {
        return supplier.e() ? supplier.c() : null;
    }

}
