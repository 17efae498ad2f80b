/*
 * Builds a standalone label and value row from the item detail layout. It fills the two text views
 * and colors them with the key and value colors from the activity's resources.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;

public class ItemDetailViewFactory {
    public static View createItemDetailView(Activity anchor, String label, String value) {
        LayoutInflater inflater = (LayoutInflater) anchor.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the caller decides where the returned view is added.
        View v = inflater.inflate(R.layout.vwopenitemdetail, null);
        TextView lblLabel = (TextView)v.findViewById(R.id.openitemdetail_lblLabel);
        TextView lblValue = (TextView)v.findViewById(R.id.openitemdetail_lblValue);
        lblLabel.setText(label);
        lblLabel.setTextColor(anchor.getResources().getColor(R.color.common_info_text_key_color));
        lblValue.setText(value);
        lblValue.setTextColor(anchor.getResources().getColor(R.color.common_info_text_value_color));
        return v;
    }
}
