/*
 * Describes a query over one whole media source, and survives a parcel round trip so the grid can
 * rebuild it later. It stores the source's index, a sorted flag and a view order, and writes them
 * after the superclass's own fields. getQuerySource then resolves them against the app's source
 * manager to get either a sorted or an in-order item listing.
 */
package com.gallavio.android.controller;

import app.search.media.MediaQuerySource;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.AndroidQueryResultProvider;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.source.BaseSource;

public class AndroidFullSourceQueryResultProvider extends AndroidQueryResultProvider {

    /**
     * Rebuilds providers from parcels through the Parcel constructor; Android's Parcelable
     * convention looks this static field up by name.
     */
    public static final Parcelable.Creator CREATOR =
        new Parcelable.Creator() {

            @Override
            public AndroidFullSourceQueryResultProvider createFromParcel(Parcel in) {
                return new AndroidFullSourceQueryResultProvider(in);
            }

            @Override
            public AndroidFullSourceQueryResultProvider[] newArray(int size) {
                return new AndroidFullSourceQueryResultProvider[size];
            }
        };

    private final int sourceIndex;
    private final boolean sorted;
    private ThumbnailsGridViewController.ViewOrder order;

    public AndroidFullSourceQueryResultProvider(int sourceIndex, boolean sorted, ThumbnailsGridViewController.ViewOrder order) {
        this.sourceIndex = sourceIndex;
        this.sorted = sorted;
        this.order = order;
    }

    /**
     * Reads back in the exact order writeToParcel wrote: superclass fields, the int index, one
     * byte for sorted (any non-zero byte counts as true), then an int order code from 0 to 3. A
     * code outside that range leaves order null.
     */
    public AndroidFullSourceQueryResultProvider(Parcel in) {
        super(in);

        sourceIndex = in.readInt();
        sorted = in.readByte() != 0;
        switch (in.readInt()) {
            case 0:
                order = ThumbnailsGridViewController.ViewOrder.DEFAULT;
                break;
            case 1:
                order = ThumbnailsGridViewController.ViewOrder.BY_CREATION_DATE;
                break;
            case 2:
                order = ThumbnailsGridViewController.ViewOrder.BY_UPLOAD_DATE;
                break;
            case 3:
                order = ThumbnailsGridViewController.ViewOrder.BY_MODIFICATION_DATE;
                break;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public MediaQuerySource getQuerySource(Object context) {
        // The context argument must be an Android Context. sourceIndex is passed to the source
        // manager unchanged, and the same order value goes to whichever listing the sorted flag
        // picks.
        AppInitializer initializer = AppInitializer.fromContext((Context)context);
        BaseSource source = initializer.getSourceManager().getSource(sourceIndex);
        return sorted ? source.getItemsSortedBy(order) : source.getItemsInOrder(order);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(sourceIndex);
        dest.writeByte((byte) (sorted ? 1 : 0));
        // Maps the order to the codes 0 to 3 that the Parcel constructor reverses. For example,
        // source 2, sorted, BY_UPLOAD_DATE writes 2, then byte 1, then 2.
        switch (order) {
            case DEFAULT:
                dest.writeInt(0);
                break;
            case BY_CREATION_DATE:
                dest.writeInt(1);
                break;
            case BY_UPLOAD_DATE:
                dest.writeInt(2);
                break;
            case BY_MODIFICATION_DATE:
                dest.writeInt(3);
                break;
        }
    }

}
