/*
 * Provides query results limited to a single item of one screen's source, and can travel through
 * an Android Parcel. It holds the item id and screen id. createStorageItem resolves the source by
 * screen id, opens its table and queries it filtered by a change built for the item, while
 * getQuerySource supplies no query source.
 */
package com.gallavio.client.controller;

import app.search.media.MediaQuerySource;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Table;

public class SingleItemQueryResultProvider extends AndroidQueryResultProvider {

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public SingleItemQueryResultProvider createFromParcel(Parcel parcel) {
            return new SingleItemQueryResultProvider(parcel);
        }

        @Override
        public SingleItemQueryResultProvider[] newArray(int size) {
            return new SingleItemQueryResultProvider[size];
        }
    };

    private final long itemId;
    private final int screenId;

    public SingleItemQueryResultProvider(long itemId, int screenId) {
        this.itemId = itemId;
        this.screenId = screenId;
    }

    public SingleItemQueryResultProvider(ItemInfo itemInfo) {
        this(itemInfo.itemId, itemInfo.refreshablePlugin.getId());
    }

    @Override
    public Long getSortKey() {
        return itemId;
    }

    @Override
    protected MediaQuerySource getQuerySource(Object arg) {
        return null;
    }

    @Override
    public Cursor2 createStorageItem(Object searchCriteria) {
        // Any failure while resolving the source, opening the table or querying yields null rather
        // than an exception.
        try {
            Table table = Controller.getInstance().getTaskQueue().getSource(screenId).getTable();
            table.open();
            return table.queryFiltered(table.newChangeFor(itemId));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fields are written after the superclass data, and the Parcel constructor reads them
        // in the same order: superclass first, then the long item id, then the int screen id.
        super.writeToParcel(dest, flags);
        dest.writeLong(itemId);
        dest.writeInt(screenId);
    }

    SingleItemQueryResultProvider(Parcel in) {
        super(in);

        itemId = in.readLong();
        screenId = in.readInt();
    }
}
