/*
 * Editor event tracker that sends an analytics event when the frame tool or the sticker selection
 * tool is opened; PhotoEditCallRegistry calls trackToolOpened with the current UiState. It is
 * Parcelable through CREATOR and the Parcel constructor, both of which defer to the superclass.
 */
package com.gallavio.photoedit;

import android.os.Parcel;
import android.os.Parcelable;

import analytics.AnalyticsManager;

import ly.img.android.pesdk.backend.model.config.AbstractAsset;
import ly.img.android.pesdk.backend.model.state.manager.EventTracker;
import ly.img.android.pesdk.ui.model.state.UiState;

public class CustomEventTracker extends EventTracker {
    public static final Parcelable.Creator<CustomEventTracker> CREATOR = new Parcelable.Creator<CustomEventTracker>() {
        @Override
        public CustomEventTracker createFromParcel(Parcel source) {
            return new CustomEventTracker(source);
        }

        @Override
        public CustomEventTracker[] newArray(int size) {
            return new CustomEventTracker[size];
        }
    };

    public CustomEventTracker() {}

    /**
     * Protected, yet callable from PhotoEditCallRegistry because both classes share a package.
     * Only the two ids checked below produce an event; a null asset or any other id is ignored.
     */
    protected void trackToolOpened(UiState uiState) {
        AbstractAsset tool = uiState.F();
        if (tool != null) {
            if (tool.getId().equals("imgly_tool_frame")) {
                AnalyticsManager.monitor.trackEvent(com.gallavio.analytics.constants.Event.EDIT_PICTURE_OPEN_FRAME);
            } else if (tool.getId().equals("imgly_tool_sticker_selection")) {
                AnalyticsManager.monitor.trackEvent(com.gallavio.analytics.constants.Event.EDIT_PICTURE_OPEN_STICKER);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Adds no fields of its own, so writing stays symmetric with the Parcel constructor, which
     * also only calls super.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected CustomEventTracker(Parcel in) {
        super(in);
    }
}
