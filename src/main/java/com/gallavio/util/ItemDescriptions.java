/*
 * Builds display strings for collection items from their size and modification date, taking
 * localized text from the controller's storage, which serves as the message resolver. Both
 * describe methods follow the same pattern of size, separator, label and date, and differ only in
 * the label key. formatSize turns a byte count into a localized string with a unit.
 */
package com.gallavio.util;

import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.controller.Controller;

import app.localization.MessageResolver;

/**
 * Helper for formatting item descriptions
 */
public class ItemDescriptions {

    /**
     * Returns a String representation of the size and date for an item
     * (formattedSize - Date Posted)
     *
     * @param item CollectionItem
     * @return String representation of the size and date.
     */
    public static String describePosted(CollectionItem item) {
        String modificationDate = getPostedText(item);
        String size = getSizeString(item);
        StringBuilder itemDescription = new StringBuilder(size);
        // An item with no size gives an empty size string, so the separator is left out and the
        // text starts directly with the label.
        if (itemDescription.length() != 0) {
            itemDescription.append(" - ");
        }
        itemDescription.append(Controller.getInstance().getStorage().getString("family_item_date_posted")).append(" ").append(modificationDate);
        return itemDescription.toString();
    }

    /**
     * Works like describePosted but uses the modified-date label key; both read the item's
     * modification date.
     */
    public static String describeModified(CollectionItem item) {
        String modificationDate = getPostedText(item);
        String size = getSizeString(item);
        StringBuilder itemDescription = new StringBuilder(size);
        if (itemDescription.length() != 0) {
            itemDescription.append(" - ");
        }
        itemDescription.append(Controller.getInstance().getStorage().getString("open_item_date_modified")).append(" ").append(modificationDate);
        return itemDescription.toString();
    }

    public static String formatSize(Long size) {
        MessageResolver messageResolver = Controller.getInstance().getStorage();
        return formatSize(size, messageResolver);
    }

    public static String formatSize(Long size, MessageResolver messageResolver) {
        String sizeString;

        if (size != null) {
            long fileSizeValue = size;
            String fileSizeStr = StringUtil.formatBytes(fileSizeValue);
            String pattern = messageResolver.getString(StringUtil.getFileSizeUnitKey(fileSizeValue));
            // Each ${N} in the resolved pattern is replaced by the formatted number. The unit key
            // comes from the same byte value, so the number and the unit agree.
            sizeString = StringUtil.replaceAllOccurrences(pattern, "${N}", fileSizeStr);
        } else {
            // A null size yields an empty string, which the describe methods use to drop the
            // separator.
            sizeString = "";
        }
        return sizeString;
    }

    public static CharSequence getSizeText(CollectionItem item) {
        MessageResolver messageResolver = Controller.getInstance().getStorage();
        return formatSize(item.getSize(), messageResolver);
    }

    private static String getPostedText(CollectionItem item) {
        MessageResolver mr = Controller.getInstance().getStorage();
        return mr.formatNumber(item.getModificationDate());
    }

    private static String getSizeString(CollectionItem item) {
        return getSizeText(item).toString();
    }
}
