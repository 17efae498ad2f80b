/*
 * Extends the label view so that a label whose origin is FACE gets extra menu entries and
 * face-specific wording. onCreateOptionsMenu lets the parent build its menu first, then adds the
 * face menu only when a label filter is set and its origin parses to FACE. An origin that cannot
 * be parsed is logged and adds nothing. Two storage strings replace the parent's done message and
 * cover title.
 */
package com.gallavio.android.activities;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.util.Logger;

public class AndroidFaceLabelView extends AndroidLabelView {

    /**
     * Add items to the menu.
     * @param menu  the menu
     */
    private void addFaceMenuItems(Menu menu, MenuInflater inflater) {
        Label labelFilter = getLabelFilter();
        // With no label filter there is nothing to classify, so only the parent's menu items stay.
        if (labelFilter == null) {
            return;
        }
        try {
            // Origin.from throws InvalidOriginException for an unknown raw origin; the catch below
            // logs it and adds no face items.
            Labels.Origin origin = Labels.Origin.from(labelFilter.getOrigin());
            if (origin == Labels.Origin.FACE) {
                inflater.inflate(R.menu.menu_label_face, menu);
                setupRenameItem(menu);
            }
        } catch (Labels.Origin.InvalidOriginException e) {
            Logger.errorWith(
                    "AndroidFaceLabelView",
                    () -> invalidOriginMessage(labelFilter)
            );
        }
    }

    private static String invalidOriginMessage(Label labelFilter) {
        return "Invalid origin: " + labelFilter.getOrigin();
    }

    private void setupRenameItem(Menu menu) {
        // The rename item comes from the menu_label_face resource, so this must run only after
        // that menu has been inflated.
        MenuItem item = menu.findItem(R.id.menu_label_rename);
        item.setTitle(Controller.getInstance().getStorage().getString("label_view_menu_name_face"));
    }

    @Override
    protected String getDoneActionMessage() {
        return controller.getStorage().getString("menu_pick_item_from_source_done_for_face_cover");
    }

    @Override
    protected String getSetCoverTitle() {
        return controller.getStorage().getString("label_view_menu_face_change_cover");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater menuInflater = getMenuInflater();
        addFaceMenuItems(menu, menuInflater);
        // Always returns true, so the menu is shown even when no face items were added.
        return true;
    }
}
