/*
 * Parcelable query result provider that writes its query conditions into a Parcel and rebuilds
 * them in the Parcel constructor. createStorageItem runs a media query for the id and media_type
 * columns and moves the cursor to the row matching the stored sort key. writeToParcel and the
 * Parcel constructor must handle fields in the same order. A value of -1 marks an absent folder or
 * label, and a sentinel name marks an absent owner service.
 */
package com.gallavio.client.controller;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallavio.client.source.FolderData;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import app.android.CursorUtils;
import sqlite.CursorValueReader;
import app.search.media.MediaQuerySource;
import app.dropped.ExternalService;

import java.io.IOException;

/**
 * Query result provider that can be written to and restored from a {@link Parcel}
 * and that creates the cursor backing the results.
 */
public abstract class AndroidQueryResultProvider extends BaseQueryResultProvider
        implements Parcelable {

    /**
     * Written when there is no owner service; on restore, both this value and a blank name leave
     * the owner unset.
     */
    private final static String SERVICE_NO_SYNC_PROPERTY = "NO_SERVICE";

    public AndroidQueryResultProvider() {
    }

    public void setId(Long id) {
    }

    private String[] getProjection() {
        return new String[] {"id", "media_type"};
    }

    /**
     * Returns null if the query throws IOException; the error is logged and not rethrown.
     */
    @Override
    public Cursor2 createStorageItem(Object o) {
        MediaQuerySource query = getQuerySource(o);
        Cursor2 cursor = null;
        try {
            cursor = query.query(
                    getProjection(),
                    null,
                    null,
                    getItemLabel(),
                    getSource(),
                    getOwner(),
                    getKey(),
                    getSubtitle(),
                    isSelected(),
                    getSummary(),
                    getQuery(),
                    isEnabled(),
                    getDateRange(),
                    isVisible());

            // Move the cursor to the item with the stored id.
            CursorUtils.seekToId(((CursorValueReader) cursor).getCursor(), getSortKey());


        } catch (IOException ex) {
            Logger.errorWithCause("AndroidQueryResultProvider", ex::getMessage, ex);
        }
        return cursor;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The sort key is written first and read first, and it is also the id that
        // createStorageItem seeks the cursor to.
        dest.writeLong(getSortKey());

        dest.writeString(getKey());

        // A folder writes its id and then its name, while no folder writes only -1, so the reader
        // must read the name only when the id is not -1.
        if (getSource() != null) {
            dest.writeLong(getSource().getLocalId());
            dest.writeString(getSource().getName());
        } else {
            dest.writeLong(-1L);
        }

        ExternalService service = getOwner();
        // A label is saved by id only; on restore it is looked up again through the controller's
        // label registry.
        if(getItemLabel() != null) {
            dest.writeLong(getItemLabel().getId());
        } else {
            dest.writeLong(-1L);
        }
        if(service != null) {
            dest.writeString(service.getServiceName());
        } else {
            dest.writeString(SERVICE_NO_SYNC_PROPERTY);
        }
        dest.writeString(getSubtitle());

        // writeValue tags each flag with its type, which lets readValue(null) restore it as a
        // Boolean without a class loader.
        dest.writeValue(isSelected());
        dest.writeString(getSummary());
        dest.writeString(getQuery());
        dest.writeValue(isEnabled());
        dest.writeValue(isVisible());
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; any mismatch shifts every later
     * field.
     */
    public AndroidQueryResultProvider(Parcel in) {
        // restore the query conditions
        setSortKey(in.readLong());
        setKey(in.readString());
        long fid = in.readLong();
        if (fid != -1L) {
            setSource(new FolderData(fid, in.readString()));
        }
        long labelId = in.readLong();
        if (labelId != -1L) {
            setItemLabel(Controller.getInstance().getLabels().getLabelById(labelId));
        }
        String serviceName = in.readString();
        if (StringUtil.isNotBlank(serviceName) && !serviceName.equals(SERVICE_NO_SYNC_PROPERTY)) {
            // The restored service holds only its name, so any other state of the original service
            // is not carried across the parcel.
            ExternalService service = new ExternalService(Controller.getInstance().getStorage());
            service.setServiceName(serviceName);
            setOwner(service);
        }
        setSubtitle(in.readString());
        setSelected((Boolean) in.readValue(null));
        setSummary(in.readString());
        setQuery(in.readString());
        setEnabled((Boolean) in.readValue(null));
        setVisible((Boolean) in.readValue(null));
    }
}
