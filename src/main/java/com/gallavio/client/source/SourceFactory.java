/*
 * Creates a BaseSource for a numeric source id.
 */
package com.gallavio.client.source;

public interface SourceFactory {
    public abstract BaseSource createSource(int sourceId);
}
