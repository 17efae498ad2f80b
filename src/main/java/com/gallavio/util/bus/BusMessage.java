package com.gallavio.util.bus;

/**
 * Base of the messages posted on the app's message bus. The bus stamps when a message was sent
 * and when it was handed to a handler, for its delivery logs.
 */
public class BusMessage {

    /** What happened to the object a message is about. */
    public enum Action { UPDATED, DELETED }

    private long sentTime;
    private long dispatchTime;

    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public long getDispatchTime() {
        return dispatchTime;
    }

    public void setDispatchTime(long dispatchTime) {
        this.dispatchTime = dispatchTime;
    }
}
