/*
 * Renders a file item as a list row with its name, a subtitle, an extension icon, selection and
 * highlight overlays and a marks state icon. createImageView inflates the row, caches its child
 * views in fields and queues attaching them through the activity; reset and every later update
 * read those fields. attachItemHandle computes the name and subtitle, hands the label work to
 * runOnUi with the item token, refreshes marks and registers message listeners on the MessageBus
 * again. Subclasses change the subtitle by overriding getDisplayName.
 */
package com.gallavio.android.mediatype.file;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.ItemDescriptions;

import app.bus.MessageBus;
import app.thumbnail2.StateImageView;

/**
 * Displays an item in a row.
 * 
 */
public class FileRowThumbnailView extends MediaBaseThumbnailView {

    private ImageView coverImage;
    private TextView titleLabel;
    private TextView subtitleLabel;
    private View selectedOverlay;
    private View highlightedOverlay;
    private View selectedCheckmark;

    public FileRowThumbnailView(Activity activity) {
        super(activity);
    }

    private void attachRowViews(View rowView, FrameLayout stateContainer, StateImageView stateView) {
        addView(rowView);
        stateContainer.addView(stateView);
    }

    private void applyLabels(ItemToken token, String name, String info) {
        // A null token always applies; an inactive token leaves the labels and icon untouched.
        if (token != null && !token.isActive()) {
            return;
        }
        titleLabel.setText(name);
        subtitleLabel.setText(info);
        // reset hides the cover with INVISIBLE, which keeps its space in the row. It is shown
        // again here only when a label update actually applies.
        coverImage.setVisibility(View.VISIBLE);
        setIconForFileName(name, coverImage, getResources(), getActivity());
    }

    private void setHighlightedState(boolean h) {
        // Unlike the audio row, the highlight here does not depend on marks.
        highlightedOverlay.setVisibility(h ? View.VISIBLE : View.GONE);
    }

    private void setSelectedState(boolean s) {
        super.setItemSelected(s);
        selectedOverlay.setVisibility(s ? View.VISIBLE : View.GONE);
        selectedCheckmark.setVisibility(s ? View.VISIBLE : View.GONE);
    }

	/**
	 * Public and static so code outside this view can reuse the lookup. The text after the last
	 * dot picks the icon ("a.docx" gives "docx", a name with no dot gives ""), and the icon is set
	 * as the view background.
	 */
	public static void setIconForFileName(String fileName, ImageView imageView, Resources res, Activity a) {
        String imageName = "";
        int index = fileName.lastIndexOf('.');
        if(index >= 0) {
            imageName = fileName.substring(index + 1);
        }
        int resId = Controller.getInstance().getCustomization().getIconForExtension(imageName);

        Drawable drawable = ResourcesCompat.getDrawable(res, resId, null);

        imageView.setBackground(drawable);
	}

    private void updateLabelsLater(String name, String info, ItemToken token) {
        FileRowThumbnailView view = this;
        runOnUi(() -> view.applyLabels(token, name, info));
    }

    @Override
    public void reset() {
        // Clears both labels and hides the cover until the next update applies.
        titleLabel.setText("");
        subtitleLabel.setText("");
        coverImage.setVisibility(View.INVISIBLE);
        super.reset();
    }

    @Override
    public void attachItemHandle(CollectionItem collectionItem, ItemToken token) {
        super.attachItemHandle(collectionItem, token);
        String name = collectionItem.getName();
        // The subtitle text comes from getDisplayName, which subclasses override.
        String coverName = getDisplayName(collectionItem);
        updateLabelsLater(name, coverName, token);
        refreshMarks();
        // Listeners are cleared before they are registered on the bus again.
        clearListeners();
        registerMessageListeners(MessageBus.getInstance());
    }

    @Override
    public void showBitmap(ItemToken token) {
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return 0;
    }

    /**
     * Returns the text shown under the item name.
     */
    protected String getDisplayName(CollectionItem collectionItem) {
        // The default subtitle is the item's modified description from ItemDescriptions.
        return ItemDescriptions.describeModified(collectionItem);
    }

    @Override
    public void setHighlighted(boolean h) {
        FileRowThumbnailView view = this;
        runOnUi(() -> view.setHighlightedState(h));
    }

    @Override
    public void setItemSelected(boolean s) {
        FileRowThumbnailView view = this;
        runOnUi(() -> view.setSelectedState(s));
    }

    @Override
    protected ImageView createImageView(Activity activity) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rowView = inflater.inflate(R.layout.vwfilerow, null);

        subtitleLabel = rowView.findViewById(R.id.two_lines_row_lbl_subtitle);
        titleLabel = rowView.findViewById(R.id.two_lines_row_lbl_title);
        selectedOverlay = rowView.findViewById(R.id.rowlayout_overlay_selected);
        highlightedOverlay = rowView.findViewById(R.id.rowlayout_overlay_highlighted);
        selectedCheckmark = rowView.findViewById(R.id.rowlayout_selected_checkmark);
        coverImage = rowView.findViewById(R.id.filethumb_imgcover);
        // The marks state icon is added into this container by the queued attachRowViews.
        FrameLayout stateContainer = rowView.findViewById(R.id.state_icon);

        StateImageView s = marks.createView(activity);
        s.setImageResource(R.drawable.all_layers_centered);
        FileRowThumbnailView view = this;
        // On Android, runOnUiThread runs the task at once when already on the UI thread and posts
        // it otherwise. Either way, the fields above are already set.
        activity.runOnUiThread(() -> view.attachRowViews(rowView, stateContainer, s));

        setOnTouchListener(new ThumbnailTouchListener());
        return coverImage;
    }
}
