package com.gallavio.client.collection;

/**
 * Final class with no members beyond the implicit constructor.
 */
public final class UnusedCollectionB {
}
