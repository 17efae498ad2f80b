/*
 * Immutable pair of an item id and its sync source, used as a transferable item, with value
 * equality over both fields.
 */
package com.gallavio.client.controller;

import app.plugins.SyncSource;

import transfer.TransferableItem;

public class ItemInfo implements TransferableItem {

    /**
     * Shared placeholder with id 0 and no plugin.
     */
    public static final ItemInfo EMPTY = of(0L, null);

    public final Long itemId;

    public final SyncSource refreshablePlugin;

    public ItemInfo(Long id, SyncSource plugin) {
        itemId = id;
        refreshablePlugin = plugin;
    }

    public static ItemInfo of(Long id, SyncSource plugin) {
        return new ItemInfo(id, plugin);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass comparison means an instance of a subclass never equals an ItemInfo.
        if (o == null || getClass() != o.getClass()) return false;

        ItemInfo itemInfo = (ItemInfo) o;

        if (itemId != null ? !itemId.equals(itemInfo.itemId) : itemInfo.itemId != null)
            return false;
        return refreshablePlugin != null ? refreshablePlugin.equals(itemInfo.refreshablePlugin) : itemInfo.refreshablePlugin == null;
    }

    @Override
    public int hashCode() {
        // For id 5 and no plugin: Long hash 5, then 31 × 5 + 0 = 155.
        int result = itemId != null ? itemId.hashCode() : 0;
        result = 31 * result + (refreshablePlugin != null ? refreshablePlugin.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ItemInfo{" +
                "itemId=" + itemId +
                ", refreshablePlugin=" + refreshablePlugin +
                '}';
    }
}
