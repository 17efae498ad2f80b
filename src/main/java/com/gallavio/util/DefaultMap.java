/*
 * A HashMap whose get returns the supplier's value for an absent key without storing it; a key
 * mapped to null still returns null.
 */
package com.gallavio.util;

import functional.BundleSupplier;

import java.util.HashMap;

public class DefaultMap<U,V> extends HashMap<U,V> {

	private BundleSupplier<V> defaultSupplier;

	public DefaultMap(BundleSupplier<V> defaultSupplier) {
		super();
		this.defaultSupplier = defaultSupplier;
	}

	@Override
	public V get(final Object key) {
		if (containsKey(key)) {
			return super.get(key);
		} else {
			return defaultSupplier.get();
		}
	}

	@Override
	public V put(U key, V value) {
		return super.put(key, value);
	}

}
