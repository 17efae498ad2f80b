/*
 * Renders a file item as a grid thumbnail that shows its upper-cased extension and its name
 * without the extension. attachItemHandle splits the name on the calling thread and hands the
 * label update to runOnUi with the item token. It then clears listeners and adds upload and
 * download handlers on the MessageBus. Marks are refreshed only when a label update actually
 * applies.
 */
package com.gallavio.android.mediatype.file;

import android.app.Activity;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.source.media.SelectableThumbnailView;
import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.engine.DownloadToGalleryTaskMessage;
import com.gallavio.client.engine.UploadTaskMessage;

import app.bus.MessageBus;

/**
 * This view is used to display a file item as a thumbnail.
 * 
 */
public class FileThumbnailView extends SelectableThumbnailView {

    public FileThumbnailView(Activity activity) {
        super(activity);
    }

    private void applyLabels(ItemToken token, String extension, String name) {
        if (token != null && !token.isActive()) {
            return;
        }
        TextView fileExtensionLabel = (TextView)findViewById(R.id.filethumbnail_lblfileextension);
        // Example: "pdf" is shown as "PDF"; an empty extension leaves the label empty.
        fileExtensionLabel.setText(extension.toUpperCase());

        TextView lblFileName = (TextView)findViewById(R.id.filethumbnail_lblfilename);
        lblFileName.setText(name);
        ellipsizeText(lblFileName);
        refreshMarks();
    }

    private void updateLabelsLater(String name, String extension, ItemToken token) {
        FileThumbnailView view = this;
        // updateLabelsLater takes the name first, but applyLabels takes the extension first. The
        // lambda reorders them so each value lands on its own label.
        runOnUi(() -> view.applyLabels(token, extension, name));
    }

    @Override
    public void reset() {
        TextView fileExtensionLabel = (TextView)findViewById(R.id.filethumbnail_lblfileextension);
        fileExtensionLabel.setText("");

        TextView lblFileName = (TextView)findViewById(R.id.filethumbnail_lblfilename);
        lblFileName.setText("");
        super.reset();
    }

    @Override
    public void attachItemHandle(CollectionItem collectionItem, ItemToken token) {
        super.attachItemHandle(collectionItem, token);
        // Get the file extension
        String name = collectionItem.getName();
        String extension = "";
        String fileNameNoExtension = name;
        // Splits at the last dot: "photo.final.JPG" gives "JPG" and "photo.final", while "notes"
        // keeps the whole name and an empty extension.
        int dotIdx = name.lastIndexOf('.');
        if(dotIdx >= 0) {
            extension = name.substring(dotIdx + 1);
            fileNameNoExtension = name.substring(0, dotIdx);
        }
        updateLabelsLater(fileNameNoExtension, extension, token);
        // Listeners are cleared before the two bus handlers are added again.
        clearListeners();
        MessageBus.getInstance().addHandler(
                UploadTaskMessage.class, getUploadMessageListener());
        MessageBus.getInstance().addHandler(
                DownloadToGalleryTaskMessage.class, getDownloadMessageListener());
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwfilethumbnail;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        return R.id.filethumbnail_fixedimgthumb;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return -1;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return -1;
    }
}
