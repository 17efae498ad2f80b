package com.gallavio.functional;

import j9.e_2;

import java.io.Serializable;

/**
 * Lambdas targeting this type are serializable when everything they capture is.
 */
public interface SerializableSuppleir<T> extends e_2<T>, Serializable {
    @Override
    T get();
}
