package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.ethiotelecom.androidsync.R;

import app.display.ObjectWrapper;
import app.display.VersionHolder;

/**
 * The page of a file item without thumbnail or preview: a given view (the generic file layout)
 * stands in the place of the item's image.
 */
public class FileSourceHolderFragment extends SourceHolderFragment {

    private View image;

    /**
     * The holder's suggested version wraps the view to show instead of the item's image.
     */
    public void setImage(VersionHolder holder) {
        image = (View) ((ObjectWrapper) holder.getSuggestedVersion()).getValue();
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        View imageView = root.findViewById(R.id.openitem_image);
        ViewGroup page = (ViewGroup) imageView.getParent();
        // A page built again takes the view from the page it was in before.
        if (image.getParent() != null) {
            ((ViewGroup) image.getParent()).removeView(image);
        }
        page.addView(image, page.indexOfChild(imageView), imageView.getLayoutParams());
        imageView.setVisibility(View.GONE);
    }
}
