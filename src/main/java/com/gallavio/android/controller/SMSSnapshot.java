package com.gallavio.android.controller;

import com.gallavio.dal.SMSEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The text messages of the device at one moment: what a snapshot backup writes as JSON and a restore reads
 * back.
 */
public class SMSSnapshot implements Serializable {

    private final ArrayList<SMSEntry> entries;

    public SMSSnapshot(List<SMSEntry> entries) {
        this.entries = new ArrayList<>(entries);
    }

    public List<SMSEntry> getEntries() {
        return entries;
    }
}
