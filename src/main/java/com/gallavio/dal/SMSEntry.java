package com.gallavio.dal;

import java.io.Serializable;

/**
 * One text message of the device, as backed up and restored.
 */
public class SMSEntry implements Serializable {
    public long id;
    public int type;
    public String threadId;
    public String address;
    public long date;
    public long dateSent;
    public boolean read;
    public boolean seen;
    public int status;
    public String subject;
    public String body;
    public int protocol;
    public String serviceCenter;
}
