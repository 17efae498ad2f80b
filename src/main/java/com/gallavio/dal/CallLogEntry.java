package com.gallavio.dal;

import java.io.Serializable;

/**
 * One call of the device call log, as backed up and restored.
 */
public class CallLogEntry implements Serializable {
    public String number;
    public long date;
    public long duration;
    public int type;
    public int newEntry;
}
