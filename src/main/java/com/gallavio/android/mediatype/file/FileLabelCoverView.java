/*
 * Shows a single icon chosen from an item's file extension, with marks turned off and highlighting
 * ignored. createImageView inflates the layout named by getLayoutResourceId, keeps the cover image
 * and queues adding the layout to this view. The icon is drawn into that cover later, either from
 * an item's name through attachItemHandle or directly by subclasses through applyFileIcon.
 * Subclasses swap the layout and the cover id by overriding the two resource-id methods.
 */
package com.gallavio.android.mediatype.file;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.controller.Controller;

/**
 * Displays an icon representing the item type.
 * 
 */
public class FileLabelCoverView extends MediaBaseThumbnailView {

    /**
     * Set in createImageView. applyFileIcon writes into it, so it must be set before any icon is
     * applied.
     */
    private ImageView coverImage;

    /**
     * Creates an instance of this class
     */
    public FileLabelCoverView(Activity activity) {
        super(activity);
        setMarksEnabled(false);
    }

    private void attachCoverView(View coverView) {
        addView(coverView);
    }

    private void updateLabel(ItemToken token, CollectionItem collectionItem) {
        // A null token always applies; an inactive token leaves the current icon in place.
        if (token != null && !token.isActive()) {
            return;
        }
        String name = collectionItem.getName();
        applyFileIcon(name, getResources());
    }

    @Override
    public void attachItemHandle(CollectionItem collectionItem, ItemToken token) {
        super.attachItemHandle(collectionItem, token);
        FileLabelCoverView view = this;
        runOnUi(() -> view.updateLabel(token, collectionItem));
    }

    @Override
    public void showBitmap(ItemToken token) {
    }

    protected int getLayoutResourceId() {
        return R.layout.vwfilelabelcover;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return 0;
    }

    protected int getThumbnailFixedImageResourceId() {
        return R.id.filethumb_imgcover;
    }

    protected void applyFileIcon(String fileName, Resources res) {
    	String fileExtension = "";
        // The extension is the text after the last dot: "report.pdf" gives "pdf" and "a.tar.gz"
        // gives "gz". A name with no dot gives "", which is still passed to the icon lookup.
        int index = fileName.lastIndexOf('.');
        if(index >= 0) {
            fileExtension = fileName.substring(index + 1);
        }
        int resId = Controller.getInstance().getCustomization().getIconForExtension(fileExtension);
        
        Drawable drawable = ResourcesCompat.getDrawable(res, resId, null);

        // The icon is set as the background, not as the image content.
        coverImage.setBackground(drawable);
    }

    @Override
    public void setHighlighted(boolean s) {
        // Not highlighted
    }

    @Override
    protected ImageView createImageView(Activity a) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with no parent; it is added to this view only when the queued attachCoverView
        // runs.
        View view = inflater.inflate(getLayoutResourceId(), null);
        coverImage = (ImageView) view.findViewById(getThumbnailFixedImageResourceId());
        FileLabelCoverView coverView = this;
        a.runOnUiThread(() -> coverView.attachCoverView(view));
        return coverImage;
    }
}
