/*
 * Holds a log's text together with a size value, returned by writers that can expose their stored
 * log.
 */
package com.gallavio.util;

public class LogContent {

    private int size;
    private String content;

    public LogContent(int size, String content) {
        this.size = size;
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public int getSize() {
        return size;
    }
}
