package com.gallavio.android.activities;

import android.content.Context;
import android.database.Cursor;

import androidx.fragment.app.FragmentManager;

import com.gallavio.client.controller.PreviewerOption;
import com.gallavio.client.source.Label;

import app.plugins.SyncSource;

/**
 * This class is used to manage how the fragments corresponding to the media
 * contained int the cursor should be created.
 */
public class LabelItemPagerAdapter extends MediaItemPagerAdapter {

    /**
     * May be null. In that case fragments carry no label arguments.
     */
    private Label label;

    public LabelItemPagerAdapter(Context context, FragmentManager fragmentManager, Cursor cursor, SyncSource itemSource, Label label, PreviewerOption previewerOption) {
        super(context, fragmentManager, cursor, itemSource, previewerOption);
        this.label = label;
    }

    /**
     * Creates a {@link androidx.fragment.app.Fragment} for a certain position in
     * the adapter.
     */
    @Override
    public SourceHolderFragment createFragment(Context context, Cursor cursor) {
        // Relies on the superclass having already set an arguments bundle, which is changed here
        // in place.
        SourceHolderFragment fragment = super.createFragment(context, cursor);
        if(label != null) {
            fragment.getArguments().putBoolean("itemBelongToLabel", true);
            fragment.getArguments().putLong("labelId", label.getId());
        }
        return fragment;
    }
}
