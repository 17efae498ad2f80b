package com.gallavio.android.controller;

import com.gallavio.dal.CallLogEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The call log entries of the device at one moment: what a snapshot backup writes as JSON and a restore reads
 * back.
 */
public class CallLogSnapshot implements Serializable {

    private final ArrayList<CallLogEntry> entries;

    public CallLogSnapshot(List<CallLogEntry> entries) {
        this.entries = new ArrayList<>(entries);
    }

    public List<CallLogEntry> getEntries() {
        return entries;
    }
}
