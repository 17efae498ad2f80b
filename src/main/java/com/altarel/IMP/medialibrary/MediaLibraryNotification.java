package com.altarel.IMP.medialibrary;

import com.altarel.IMP.device.Device;

import java.util.ArrayList;
import java.util.List;

import app.media4.NotificationCenter;

/**
 * A change set of primary, removed and changed items. It is either posted as
 * NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE or merged into an active batch.
 */
public final class MediaLibraryNotification<T extends MediaObject> {

    /**
     * Call this to send a 'media library did change' notification for a specified
     * media item.
     *
     * @param item The media item that has changed
     * @param payload An opaque object that may be attached to the notification
     * @param notificationBatch Used to manage batch notifications.
     * @param <T> The MediaItem type
     */
    public static <T extends MediaObject> void notifyChangedItem(T item, Object payload, MediaLibrary.NotificationBatch notificationBatch)
    {
        // Wraps the single item in a one-element changed list. A null item becomes a null element.
        final List<T> itemList = new ArrayList<>(1);itemList.add(item);
        MediaLibraryNotification notification = new MediaLibraryNotification<>(null, null, itemList);
        notification.dispatch(payload, notificationBatch);
    }

    /**
     * Call this to send a 'media library did change' notification for specified
     * changed items.
     *
     * @param changedItems A list of changed items
     * @param payload An opaque object that may be attached to the notification
     * @param notificationBatch Used to manage batch notifications.
     * @param <T> The MediaItem type
     */
    public static <T extends MediaObject> void notifyChangedItems(List<T> changedItems, Object payload, MediaLibrary.NotificationBatch notificationBatch)
    {
        MediaLibraryNotification notification = new MediaLibraryNotification<>(null, null, changedItems);
        notification.dispatch(payload, notificationBatch);
    }

    /**
     * Call this to send a 'media library did change' notification for the
     * specified added/changed/removed lists. Nothing is sent if all lists are empty.
     *
     * @param primaryItems An array of primary items
     * @param removedItems An array of removed items
     * @param changedItems An array of changed items
     * @param payload An opaque object that may be attached to the notification
     * @param notificationBatch Used to manage batch notifications.
     * @param <T> The MediaItem type
     */
    public static <T extends MediaObject> void notifyAll(List<T> primaryItems, List<T> removedItems, List<T> changedItems, Object payload, MediaLibrary.NotificationBatch notificationBatch)
    {
        // Only this factory checks for emptiness. The other factories dispatch even when their
        // list is empty or null.
        final boolean change = primaryItems != null && primaryItems.size() > 0;
        final boolean remove = removedItems != null && removedItems.size() > 0;
        final boolean changeOther = changedItems != null && changedItems.size() > 0;
        if (change || remove|| changeOther) {
            MediaLibraryNotification notification = new MediaLibraryNotification<>(primaryItems, removedItems, changedItems);
            notification.dispatch(payload, notificationBatch);
        }
    }

    /**
     * Call this to send a 'media library did change' notification for the
     * specified removed items.
     *
     * @param removedItems An array of removed media items
     * @param payload An opaque object that may be attached to the notification
     * @param notificationBatch Used to manage batch notifications.
     * @param <T> The MediaItem type
     */
    public static <T extends MediaObject> void notifyRemovedItems(List<T> removedItems, Object payload, MediaLibrary.NotificationBatch notificationBatch)
    {
        MediaLibraryNotification notification = new MediaLibraryNotification<>(null, removedItems, null);
        notification.dispatch(payload, notificationBatch);
    }

    private List<T> primaryItems;
    private List<T> removedItems;
    private List<T> changedItems;

    /**
     * Instantiates a media library notification instance with specified added/changed/removed lists
     * @param primaryItems A list of added or modified items
     * @param removedItems A list of removed items
     * @param changedItems A list of changed items
     */
    public MediaLibraryNotification(List<T> primaryItems, List<T> removedItems, List<T> changedItems)
    {
        // Null lists become empty lists, so the getters and containsDevice never see null.
        // Non-null lists are kept by reference and are not copied.
        this.primaryItems = primaryItems == null ? new ArrayList<T>() : primaryItems;
        this.removedItems = removedItems == null ? new ArrayList<T>() : removedItems;
        this.changedItems = changedItems == null ? new ArrayList<T>() : changedItems;
    }

    public List<T> getChangedItems()
    {
        return changedItems;
    }

    /**
     * @param deviceID The ID of a device
     * @return - True if the items contained in this notification apply to the specified deviceID
     */
    public boolean affectsDeviceID(String deviceID)
    {
        // Any list holding an item with a matching device ID is enough, and the order of the
        // checks does not change the result.
        if (containsDevice(primaryItems, deviceID)) {
            return true;
        }
        if (containsDevice(changedItems, deviceID)) {
            return true;
        }
        return containsDevice(removedItems, deviceID);
    }

    /**
     * @param device - The device instance to see if it affected by the notifications in this instance
     * @return - True if the items contained in this notification apply to the specified device
     */
    public boolean affectsDevice(Device device)
    {
        boolean result = false;
        // A null device never matches.
        if (device != null) {
            result = affectsDeviceID(device.getDeviceId());
        }

        return result;
    }

    private boolean containsDevice(List<T> items, String deviceID)
    {
        for (T mediaEntity : items) {
            // Items that are not MediaEntity instances are skipped, including null elements. A
            // null deviceID matches nothing.
            if (mediaEntity instanceof MediaEntity) {
                final String entityDeviceID = ((MediaEntity)mediaEntity).getDeviceID();
                if (entityDeviceID != null && entityDeviceID.equals(deviceID)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A list of primary items in this notification (updated, added, etc...)
     * @return the primary items
     */
    public List<T> getPrimaryItems()
    {
        return primaryItems;
    }

    /**
     * A list of deleted items in this notification
     * @return the removed items
     */
    public List<T> getRemovedItems()
    {
        return removedItems;
    }

    private void dispatch(Object payload, MediaLibrary.NotificationBatch notificationBatch)
    {
        boolean sendNow;
        // With an active batch that already holds a notification, the lists are merged into it and
        // nothing is posted. An active batch without one posts now. An inactive batch does not
        // merge and posts now. With no batch the notification is posted now.
        if (notificationBatch != null) {
            sendNow = !notificationBatch.isActive();
            if (notificationBatch.isActive()) {
                if (notificationBatch.hasNotification()) {
                    notificationBatch.addToNotification(primaryItems, removedItems, changedItems);
                }
                else {
                    sendNow = true;
                }
            }
        }
        else {
            sendNow = true;
        }

        if (sendNow) {
            // The notification itself is the posted object, so receivers read the lists through
            // its getters.
            NotificationCenter.getInstance().postNotification("NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE", this, payload);
        }
    }
}
