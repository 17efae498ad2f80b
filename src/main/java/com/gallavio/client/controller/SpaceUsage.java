/*
 * Sums count and byte size over a list of SourcePluginStats and recomputes both on every call.
 */
package com.gallavio.client.controller;

import java.util.List;

/**
 * Aggregated size and count of a list of item stats.
 */
public class SpaceUsage {

    private final List<SourcePluginStats> items;

    public SpaceUsage(List<SourcePluginStats> items) {
        this.items = items;
    }

    public int getCount() {
        return items.stream()
                .mapToInt(SourcePluginStats::getCount).sum();
    }

    public List<SourcePluginStats> getItems() {
        return items;
    }

    public long getTotalBytes() {
        return items.stream()
                .mapToLong(SourcePluginStats::getSize).sum();
    }

    /**
     * Appends the other list's items to this list, so that list must support addAll, and returns
     * this instance for chaining.
     */
    public SpaceUsage merge(SpaceUsage other) {
        items.addAll(other.items);
        return this;
    }

    @Override
    public String toString() {
        return "{space=" + getTotalBytes() + " bytes, count=" + getCount() + "}";
    }
}
