/*
 * Fans thumbnail state changes out to every view it has created, so several on-screen copies of
 * one item's thumbnail stay in step. Views enter the list only through createView. Each setter
 * loops over the list and forwards the value, and each view then posts the change to the UI thread
 * itself.
 */
package app.thumbnail2;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailStateBroadcaster implements ThumbnailStateTarget {

    private final List<StateImageView> views = new ArrayList<>();

    @Override
    public void setUploading(boolean uploading) {
        // Forwards through the target interface, so each view's own upload rule decides whether
        // its blink changes.
        for (ThumbnailStateTarget target : views) {
            target.setUploading(uploading);
        }
    }

    @Override
    public void setDownloading(boolean downloading) {
        for (ThumbnailStateTarget target : views) {
            target.setDownloading(downloading);
        }
    }

    public StateImageView createView(Activity activity) {
        // Always builds a ThumbnailImageView and records it before returning it, so later
        // broadcasts reach it.
        StateImageView view = new ThumbnailImageView(activity);
        views.add(view);
        return view;
    }

    public void setDropbox(boolean isDropbox) {
        for (StateImageView view : views)
            view.setIsDropbox(isDropbox);
    }

    @Override
    public void reset() {
        for (StateImageView view : views)
            view.reset();
    }


    public void setOverMaxSize(boolean isOverMaxSize) {
        for (StateImageView view : views)
            view.setItemOverMaxSize(isOverMaxSize);
    }

    public void setOverQuota(boolean overQuota) {
        for (StateImageView view : views)
            view.setOverQuota(overQuota);
    }

    public void setToDownload(boolean isToDownload) {
        for (StateImageView view : views)
            view.setToDownload(isToDownload);
    }

    public void setToUpload(boolean isToUpload) {
        for (StateImageView view : views)
            view.setToUpload(isToUpload);
    }

    public void setVisibility(int visibility) {
        for (StateImageView view : views)
            view.setVisibility(visibility);
    }
}
