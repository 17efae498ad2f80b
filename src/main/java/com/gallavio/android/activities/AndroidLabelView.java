/*
 * Abstract base for a source view filtered to one label, which adds item pickers for setting the
 * label's cover and adding items. createController builds a SourceLabelFilteredViewController that
 * also gets a montage player for this screen. launchPickItemsActivity configures the picker with
 * request code 3 for SET_COVER (a single item, limited to the label, under a fixed title) or 4 for
 * ADD_TO. onActivityResult acts only on code 3, assigning the first picked item to coverLabel,
 * which onCreate resolves from the inherited label value.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.SourceLabelFilteredViewController;
import com.gallavio.client.controller.ActivityEventHandler;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.view.LabelPickItemsHandler;

import app.collage.MontagePlayer;

public abstract class AndroidLabelView extends AndroidSourceFilteredView implements LabelPickItemsHandler {

    /**
     * The label shown by this view
     */
    protected Label coverLabel = null;

    /**
     * Returns the given title as the page title
     */
    private static String pageTitleFor(String title, Integer integer) {
        return title;
    }

    @Override
    protected SourceLabelFilteredViewController createController() {

        // The player is created for this screen and passed on to the controller, together with the
        // inherited controller, source and label.
        ActivityEventHandler labelPlaybackCallback = MontagePlayer.forActivity(getUiScreen());
        
        return new SourceLabelFilteredViewController(
                controller,
                this,
                source,
                label,
                labelPlaybackCallback);
    }

    protected String getDoneActionMessage() {
        return controller.getStorage().getString("menu_pick_item_from_source_done_for_label_cover");
    }

    protected String getSetCoverTitle() {
        return controller.getStorage().getString("label_picker_title_setcover");
    }

    /**
     * Casts the base class's controller to the type createController builds.
     */
    protected SourceLabelFilteredViewController getFilteredAdapter() {
        return (SourceLabelFilteredViewController) super.getController();
    }

    @Override
    public void launchPickItemsActivity(Label label, LaunchPickItemOption action) {
        if (!hasNetwork()) {
            return;
        }
        // Options other than SET_COVER and ADD_TO still launch the picker, with request code 0 and
        // no configuration.
        int requestCode = 0;
        Intent pickItemIntent = new Intent(this, AndroidPickItemsFromSource.class);
        pickItemIntent
                .putExtra("AndroidPickItemsFromSource_refreshableId", source.getId());
        switch (action) {
            case SET_COVER: {
                String title = getSetCoverTitle();
                AndroidPickItemsFromSource.Config config = new AndroidPickItemsFromSource.Config();
                config.doneActionMessage = getDoneActionMessage();
                config.isSingleItem = true;
                // The page-number argument is ignored, so every picker page shows the same
                // set-cover title.
                config.pageTitleSupplier = integer -> pageTitleFor(title, integer);
                // Limits the picker to items of the label whose cover is being set.
                config.labelFilter = label.getId();
                pickItemIntent.putExtra("AndroidPickItemsFromSourcerequestConfiguration", config);
                requestCode = 3;
                break;
            }
            case ADD_TO: {
                AndroidPickItemsFromSource.Config config = new AndroidPickItemsFromSource.Config();
                config.doneActionMessage = controller.getStorage()
                        .getString("menu_pick_item_from_source_done_for_labels");
                pickItemIntent.putExtra("AndroidPickItemsFromSourcerequestConfiguration", config);
                requestCode = 4;
                break;
            }
            default:
                break;
        }
        startActivityForResult(pickItemIntent, requestCode);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == Activity.RESULT_OK) {
            // Only the cover request is handled here; results for code 4 reach only the
            // superclass.
            if (requestCode == 3) {
                // Set the cover in the label
                long[] itemIds = intent.getExtras()
                        .getLongArray("AndroidPickItemsFromSource_itemIds");
                // Only the first id is used, which matches the single-item limit set in the
                // SET_COVER configuration.
                getFilteredAdapter().assignItemToLabel(itemIds[0], coverLabel);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolved after the base onCreate has run, from the inherited label value.
        coverLabel = controller.getLabels().getLabelById(label);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int menuItemID = item.getItemId();

        if (menuItemID == R.id.menu_label_setcover) {
            launchPickItemsActivity(coverLabel, LabelPickItemsHandler.LaunchPickItemOption.SET_COVER);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
