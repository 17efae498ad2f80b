/*
 * Declares what an open-item screen must offer on top of its base screen, container, change and
 * info-bar roles: filling in name, size and key/value details, casting an item, showing or hiding
 * the download icon, play control and action bar, reporting track progress, and setting image zoom
 * or a color image. OpenItemState lists the states that OpenItemStateResolver chooses from, and
 * Callback reports when the play control completes.
 */
package com.gallavio.client.ui;

import com.gallavio.client.controller.InfoBarController;
import com.gallavio.client.storage.Record;

import app.display.BaseScreen;
import app.display.ScreenContainer;

import changes.ChangeItem;

import app.plugins.SyncSource;

import java.util.Vector;

public interface OpenItemScreen extends BaseScreen, ScreenContainer, ChangeItem, InfoBarController.InfoBarView {
    public void close();

    public void setDetails(final String name, final Long size, Vector<String> keys, Vector<String> values, boolean viewOnly);


    public void castItem(SyncSource source, Record item);

    public void setDownloadIconVisibile(boolean visible);
    public void onFileDeleted();
    public void hidePlayControl(String path);

    public void updateTrackProgress(final int progress, final int length);
    public void showPlayControl(Callback playControlCallback, int position);

    public void setImageZoomable(boolean zoomble);
    public void setColorAsImage(int color);

    void showActionBar();
    void hideActionBar();

    /**
     * Every value except DEFAULT_STATE has an info-bar text key in OpenItemStateResolver's map.
     */
    enum OpenItemState {
        UPLOADING,
        VALIDATING,
        SAVING,
        NEED_WIFI_TO_UPLOAD,
        NEED_WIFI_TO_DOWNLOAD,
        NEED_NETWORK_TO_UPLOAD,
        NEED_NETWORK_TO_DOWNLOAD,
        NOT_ENOUGH_SPACE,
        NOT_ENOUGH_SPACE_SUBS_ENABLED,
        UPLOAD_PAUSED,
        DOWNLOAD_PAUSED,
        UPLOAD_PAUSED_BATTERY,
        DOWNLOAD_PAUSED_BATTERY,
        REMOTE_ITEM,
        DEFAULT_STATE,
        ITEMOVERMAXSIZE
    }

    interface Callback {
        void onCompleted();
    }

}
