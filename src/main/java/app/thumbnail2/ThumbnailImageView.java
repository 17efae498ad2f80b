/*
 * Binds the six thumbnail flags to ThumbnailState values on a view showing the layered thumbnail
 * drawable, and derives the ongoing blink from upload and download activity.
 */
package app.thumbnail2;

import android.app.Activity;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.widget.statelayer.ThumbnailState;

public class ThumbnailImageView extends StateImageView {

    public ThumbnailImageView(Activity activity) {
        super(activity);
        this.setImageResource(R.drawable.all_layers);
    }


    @Override
    public void setOngoing(boolean ongoing) {
        setStateValue(ThumbnailState.ONGOING, ongoing);
    }


    @Override
    public void setUploading(boolean uploading) {
        // Decided on the UI thread, after the flag changes posted before this call.
        activity.runOnUiThread(() -> {
            // A finished upload clears the blink only when no download is pending, while a started
            // one marks the item as to-upload and starts blinking. setToUpload and setOngoing take
            // effect at once here, because runOnUiThread runs immediately when already on the UI
            // thread.
            if (uploading || !isToDownload()) {
                if (uploading && !isToUpload())
                    setToUpload(true);
                setOngoing(uploading);
            }
        });
    }

    @Override
    public void setDownloading(boolean downloading) {
        activity.runOnUiThread(() -> {
            // Mirrors setUploading with the roles swapped, so a download ending does not stop the
            // blink of a pending upload.
            if (downloading || !isToUpload()) {
                if (downloading && !isToDownload())
                    setToDownload(true);
                setOngoing(downloading);
            }
        });
    }

    @Override
    public void reset() {
        // Each flag clear is posted separately; clearing ONGOING also stops the animation.
        setOverQuota(false);
        setToUpload(false);
        setOngoing(false);
        setToDownload(false);
        setIsDropbox(false);
        setItemOverMaxSize(false);
    }

    public boolean isToDownload() {
        return getStateValue(ThumbnailState.TO_DOWNLOAD);
    }

    public boolean isToUpload() {
        return getStateValue(ThumbnailState.TO_UPLOAD);
    }

    @Override
    public void setIsDropbox(boolean isDropbox) {
        setStateValue(ThumbnailState.IS_DROPBOX, isDropbox);
    }

    @Override
    public void setItemOverMaxSize(boolean isOverMaxSize) {
        setStateValue(ThumbnailState.IS_OVERMAXSIZE, isOverMaxSize);
    }

    @Override
    public void setOverQuota(boolean overQuota) {
        setStateValue(ThumbnailState.OVERQUOTA, overQuota);
    }

    @Override
    public void setToDownload(boolean isToDownload) {
        setStateValue(ThumbnailState.TO_DOWNLOAD, isToDownload);
    }

    @Override
    public void setToUpload(boolean isToUpload) {
        setStateValue(ThumbnailState.TO_UPLOAD, isToUpload);
    }
}
