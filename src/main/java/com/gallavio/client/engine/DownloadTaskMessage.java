/*
 * ItemTaskMessage for downloads that adds a full name, set after construction and appended to the
 * parent's toString text.
 */
package com.gallavio.client.engine;

public class DownloadTaskMessage extends ItemTaskMessage {

    private String fullName;

    public DownloadTaskMessage(int type, ItemTask item) {
        super(type, item);
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    /**
     * If setFullName was never called, the text ends with "null".
     */
    @Override
    public String toString() {
        return super.toString() + " fullname " + fullName;
    }

}
