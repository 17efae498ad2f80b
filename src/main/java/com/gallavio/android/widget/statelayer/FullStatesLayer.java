package com.gallavio.android.widget.statelayer;

import android.app.Activity;

import com.ethiotelecom.androidsync.R;

import layers.AbstractStatesLayer;

/**
 * The class to use to specify the layer to apply to a thumbnail
 */
public class FullStatesLayer extends AbstractStatesLayer {

    public FullStatesLayer(Activity activity) {
        super(activity);

        setImageResource(R.drawable.all_layers);
    }

    /**
     * Start or stop the uploading layer. If active is false and the downloading
     * layer is active then it remains active because there is an ongoing download.
     */
    @Override
    public void setUploading(boolean active) {
        // Stopping is ignored while TO_DOWNLOAD is set, so ONGOING stays on for the download. This
        // method sets TO_UPLOAD but never clears it.
        if (active || !isToDownload()) {
            if (active && !isToUpload()) {
                setToUpload(true);
            }
            setOngoing(active);
        }
    }

    /**
     * Start or stop the downloading layer. If active is false and the uploading
     * layer is active then it remains active because there is an ongoing upload.
     */
    @Override
    public void setDownloading(boolean active) {
        // Stopping is ignored while TO_UPLOAD is set, so ONGOING stays on for the upload. This
        // method sets TO_DOWNLOAD but never clears it; reset() does.
        if (active || !isToUpload()) {
            if (active && !isToDownload()) {
                setToDownload(true);
            }
            setOngoing(active);
        }
    }


    /**
     * Clears every state flag this class sets, leaving no layer shown.
     */
    @Override
    public void reset() {
        setOverQuota(false);
        setToUpload(false);
        setOngoing(false);
        setToDownload(false);
        setIsFacebook(false);
        setIsDropbox(false);
        setIsInstagram(false);
        setItemOverMaxSize(false);
    }


    public boolean isToDownload() {
        return isStateActive(ThumbnailState.TO_DOWNLOAD);
    }

    public boolean isToUpload() {
        return isStateActive(ThumbnailState.TO_UPLOAD);
    }

    @Override
    public void setIsDropbox(boolean active) {
        setStateActive(ThumbnailState.IS_DROPBOX, active);
    }

    @Override
    public void setIsFacebook(boolean active) {
        setStateActive(ThumbnailState.IS_FACEBOOK, active);
    }

    @Override
    public void setIsInstagram(boolean active) {
        setStateActive(ThumbnailState.IS_INSTAGRAM, active);
    }

    @Override
    public void setItemOverMaxSize(boolean active) {
        setStateActive(ThumbnailState.IS_OVERMAXSIZE, active);
    }

    @Override
    public void setOngoing(boolean active) {
        setStateActive(ThumbnailState.ONGOING, active);
    }

    @Override
    public void setOverQuota(boolean active) {
        setStateActive(ThumbnailState.OVERQUOTA, active);
    }

    @Override
    public void setToDownload(boolean active) {
        setStateActive(ThumbnailState.TO_DOWNLOAD, active);
    }

    @Override
    public void setToUpload(boolean active) {
        setStateActive(ThumbnailState.TO_UPLOAD, active);
    }

}
