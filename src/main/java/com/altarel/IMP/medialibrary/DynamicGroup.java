/*
 * Derives a dynamic group's identity from its contents rather than stored values: the pid combines
 * the group start date with the summed item file sizes, the device comes from a flag lookup, and
 * the location name falls back to child groups and is never null.
 */
package com.altarel.IMP.medialibrary;

import java.util.List;

import app.media4.DeviceManager;

public class DynamicGroup extends MediaItemGroup {

    @Override
    public String generateGroupPid(Object... payload) {
        // compute group size
        long groupSize = 0;
        List<MediaItem> groupItems = getItems();
        for (MediaItem item : groupItems) {
            long size = item.getFileSize();
            if (size != 0) {
                groupSize += size;
            }
        }

        // For items of 100 and 250 bytes the pid ends in "&size=350".
        return "dyngrp://real/?date=" + MediaItemGroup.getGroupStartDateNumber(this)
                + "&size=" + groupSize;
    }

    @Override
    public String getDeviceID() {
        // The device is found by flag value 1, not by a stored device ID.
        return DeviceManager.getInstance().findDeviceByFlags(1).getDeviceId();
    }

    @Override
    public String getLocationName() {
        String theLocationName = super.getLocationName();
        if (theLocationName == null || theLocationName.length() == 0) {
            // if we don't have a name for ourselves, get one from the groups
            List<MediaItemGroup> theGroups = getGroups();
            if (theGroups != null) {
                // Stops at the first group with a non-empty name; if none has one, the last
                // group's value remains.
                for (MediaItemGroup theGroup : theGroups) {
                    theLocationName = theGroup.getLocationName();
                    if (theLocationName != null && theLocationName.length() > 0) {
                        break;
                    }
                }
            }
        }

        // we never return null
        if (theLocationName == null) {
            theLocationName = "";
        }

        return theLocationName;
    }

    @Override
    public boolean isDynamicGroup() {
        return true;
    }
}
