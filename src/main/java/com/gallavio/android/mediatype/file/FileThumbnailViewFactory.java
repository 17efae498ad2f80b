/*
 * Picks the concrete grid, row, cover and fragment types used for file items, plus the download
 * folder and the MediaStore-based path resolver. Each view method casts the BaseScreen it receives
 * to Activity, so the screen must be an Activity or the cast throws ClassCastException. The
 * application context given to the constructor is used only to inflate the placeholder for
 * fragments of items that have no preview.
 */
package com.gallavio.android.mediatype.file;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.CollectionFileItemPreviewFragment;
import com.gallavio.android.activities.FileSourceHolderFragment;
import com.gallavio.android.activities.FileWithPreviewSourceHolderFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Record;
import com.gallavio.client.ui.view.ThumbnailView;

import app.display.BaseScreen;
import app.display.ObjectWrapper;
import app.display.VersionHolder;
import app.mediametadata.MediaMetadataUtils;

import media.plugin.ContentKeyResolver;

import viewfactory.ThumbnailViewFactory;

import java.io.File;

public class FileThumbnailViewFactory extends ThumbnailViewFactory {
    private final Context context;

    public FileThumbnailViewFactory(Context applicationContext) {
        context = applicationContext;
    }

    @Override
    public Object createPreviewFragment() {
        return new CollectionFileItemPreviewFragment();
    }

    @Override
    public File getDownloadDirectory() {
        // This is the public Downloads folder from Environment, not an app-private one.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    @Override
    public ThumbnailView createEmptyView(BaseScreen activity) {
        // No empty view is provided; callers get null.
        return null;
    }

    @Override
    public ThumbnailView createExtensionlessRowView(BaseScreen activity) {
        // Returns the row variant whose subtitle comes from ItemDescriptions.describePosted
        // instead of describeModified.
        return new FileNameRowView( (Activity) activity);
    }

    @Override
    public ThumbnailView createFileGridView(BaseScreen activity) {
        // Grid and thumbnail requests both get a FileThumbnailView.
        return new FileThumbnailView( (Activity) activity);
    }

    @Override
    public ThumbnailView createFileThumbnailView(BaseScreen activity) {
        return new FileThumbnailView( (Activity) activity);
    }

    @Override
    public Object createFragment(Record fileItem) {
        // Items with a thumbnail or preview get the preview fragment. Other items get a plain
        // holder whose image is the file_thumbnail_view layout, inflated from the application
        // context with no parent and wrapped in ObjectWrapper and VersionHolder.
        if (MediaMetadataUtils.hasThumbnailOrPreview(fileItem)) {
            return new FileWithPreviewSourceHolderFragment();
        } else {
            FileSourceHolderFragment fragment = new FileSourceHolderFragment();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View imageView = inflater.inflate(R.layout.file_thumbnail_view, null);
            fragment.setImage(new VersionHolder(new ObjectWrapper(imageView)));
            return fragment;
        }
    }

    @Override
    public ThumbnailView createFileLabelView(BaseScreen activity) {
        return new FileLabelCoverView( (Activity) activity);
    }

    @Override
    public ThumbnailView createFileOperationView(BaseScreen activity) {
        return new FileOperationLabelCoverView( (Activity) activity);
    }

    @Override
    public ThumbnailView createFileRowView(BaseScreen activity) {
        return new FileRowThumbnailView( (Activity) activity);
    }

    @Override
    public ContentKeyResolver createMediaQuery(Controller controller, Object state) {
        // state must be a Context; it is cast before the FileMediaQueryBuilder is built.
        return new FileMediaQueryBuilder(controller, (Context) state);
    }

}
