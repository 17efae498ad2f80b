/*
 * Contract for an item with a start time, end time and label.
 */
package com.gallavio.client.collection;

public interface ItemInfo {
    long getStartTime();

    long getEndTime();

    String getLabel();
}
