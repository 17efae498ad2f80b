/*
 * Holds a source plugin type, a total size and a count, all set once in the constructor; no method
 * here changes them.
 */
package com.gallavio.client.controller;

public class SourcePluginStats {

    private long size;
    private int count;
    private int sourcePluginType;

    public SourcePluginStats(int sourcePluginType, long size, int count) {
        this.size = size;
        this.count = count;
        this.sourcePluginType = sourcePluginType;
    }

    public int getCount() {
        return count;
    }

    public long getSize() {
        return size;
    }

    public int getSourcePluginType() {
        return sourcePluginType;
    }

    @Override
    public String toString() {
        // Example: type 3, size 1024 and count 2 give "(sourcePluginType3, size : 1024, count:
        // 2)".
        return "(sourcePluginType" + sourcePluginType + ", size : " + size + ", count: " + count + ")";
    }
}
