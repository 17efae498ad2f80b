/*
 * A Supplier that is also Serializable, so lambdas typed as it can be serialized.
 */
package com.gallavio.functional;

import java.util.function.Supplier;

import java.io.Serializable;

public interface SerializableSuppleir<T> extends Supplier<T>, Serializable {
    @Override
    T get();
}
