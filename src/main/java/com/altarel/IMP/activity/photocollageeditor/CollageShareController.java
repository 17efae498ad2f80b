package com.altarel.IMP.activity.photocollageeditor;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * Renders the collage being edited to a picture to share, behind a progress dialog.
 */
public class CollageShareController extends PhotoCollageExportController {
    private boolean showProgress = true;

    /**
     * Whether the picture is also kept in the library.
     */
    public void setSaveToLibrary(boolean saveToLibrary) {
        setAddToLibrary(saveToLibrary);
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    @Override
    public void updateProgress(int progress) {
        if (showProgress) {
            super.updateProgress(progress);
        }
    }

    public MediaItem getMediaItem() {
        return getFirstExportedItem();
    }
}
