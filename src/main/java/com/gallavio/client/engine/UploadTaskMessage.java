/*
 * ItemTaskMessage for uploads that adds a size, which stays 0 until setSize is called.
 */
package com.gallavio.client.engine;

public class UploadTaskMessage extends ItemTaskMessage {

    private long size;

    public UploadTaskMessage(int type, ItemTask item) {
        super(type, item);
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
