/*
 * A Function that is also Serializable, so lambdas implementing it can be serialized.
 */
package com.gallavio.functional;

import java.io.Serializable;

import java.util.function.Function;

public interface SerializableFunction<T, R> extends Function<T, R>, Serializable {

    @Override
    R apply(T t);
}
