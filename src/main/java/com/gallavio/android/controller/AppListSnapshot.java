package com.gallavio.android.controller;

import com.gallavio.util.smsbackup.AppEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The installed user apps of the device at one moment: what a snapshot backup writes as JSON and a restore reads
 * back.
 */
public class AppListSnapshot implements Serializable {

    private final ArrayList<AppEntry> entries;

    public AppListSnapshot(List<AppEntry> entries) {
        this.entries = new ArrayList<>(entries);
    }

    public List<AppEntry> getEntries() {
        return entries;
    }
}
