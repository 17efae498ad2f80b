/*
 * Indexed read access to a sequence of ids, plus their count.
 */
package com.gallavio.client.source;

public interface IdIndex {
    Long getIdAt(int index);
    int getCount();
}
