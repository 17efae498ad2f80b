/*
 * Reuses the extension-icon cover with the operation layout and the same cover id. Callers can set
 * the icon straight from a file name through setFileName, without attaching an item.
 */
package com.gallavio.android.mediatype.file;

import android.app.Activity;

import com.ethiotelecom.androidsync.R;

/**
 * Renders the cover for an operation file item
 * 
 *
 */
public class FileOperationLabelCoverView extends FileLabelCoverView {

    /**
     * Constructor
     * @param activity
     */
    public FileOperationLabelCoverView(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwfilethumbnail_operation;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        return R.id.filethumb_imgcover;
    }

    public void setFileName(String fileName) {
        applyFileIcon(fileName, getResources());
    }
}
