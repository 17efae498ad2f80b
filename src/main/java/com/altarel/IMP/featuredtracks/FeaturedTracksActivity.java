/*
 * Hosts a FeaturedTracksController fragment and hands the user's choice back to the caller as an
 * activity result, with the chosen item's global persistent ID under MEDIA_ITEM_GPID. When the SDK
 * is not initialized it finishes at once with RESULT_CANCELED. On first creation it adds a new
 * fragment under FATSV_TAG with the launch intent's extras as arguments; on recreation it only
 * reattaches a selection listener to the fragment the fragment manager restored. Back presses go
 * to that fragment instead of closing the activity.
 */
package com.altarel.IMP.featuredtracks;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.realtimes.RealTimesSDK;
import com.altarel.editor.FeaturedTracksController;

import app.resources.LayoutIds;
import app.resources.ResourceIds;

public class FeaturedTracksActivity extends AppCompatActivity
{
    public static final String MEDIA_ITEM_GPID = "FeaturedTracksActivity.media.item.gpid";

    private static final String FATSV_TAG = "FeaturedTracksActivity.fatsv.tag";

    /**
     * A result intent is always set, so a cancellation still returns an intent, just without the
     * ID extra.
     */
    private void finishWithItem(int resultCode, MediaItem mediaItem)
    {
        Intent data = new Intent();
        if (mediaItem != null) {
            data.putExtra(MEDIA_ITEM_GPID, mediaItem.getGlobalPersistentID());
        }
        setResult(resultCode, data);
        finish();
    }

    /**
     * super is not called, so Back never closes the activity by itself; if no fragment has the
     * tag, or it is not a ViewController, the press is ignored.
     */
    @Override
    public void onBackPressed()
    {
        Fragment fatsv = getSupportFragmentManager().findFragmentByTag(FATSV_TAG);
        if (fatsv != null && fatsv instanceof ViewController) {
            (((ViewController) fatsv)).onBackKeyPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (!RealTimesSDK.isInitialized()) {
            finishWithItem(RESULT_CANCELED, null);
        } else {
            RealTimesSDK.isValid(savedInstanceState);
            setContentView(LayoutIds.featuredTracksActivity);

            View ftll = findViewById(ResourceIds.fragmentContainer);
            // Without the container view in the layout, no fragment is added and the activity
            // stays open.
            if (ftll != null) {
                if (savedInstanceState != null) {
                    // The fragment is restored from the saved state
                    Fragment restored = getSupportFragmentManager().findFragmentByTag(FATSV_TAG);
                    // instanceof is false for null, so a missing restored fragment is skipped
                    // without error.
                    if (restored instanceof FeaturedTracksController) {
                        ((FeaturedTracksController) restored).setSelectionListener(new FeaturedTracksController.SelectionListener() {
                            @Override
                            public void onItemSelected(MediaItem mediaItem) {
                                finishWithItem(mediaItem != null ? RESULT_OK : RESULT_CANCELED, mediaItem);
                            }
                        });
                    }
                    // Returning here keeps a second fragment from being added over the restored
                    // one.
                    return;
                }

                FeaturedTracksController fatsv = new FeaturedTracksController();
                fatsv.setSelectionListener(new FeaturedTracksController.SelectionListener() {
                    @Override
                    public void onItemSelected(MediaItem mediaItem) {
                        // A null selection is reported as RESULT_CANCELED.
                        finishWithItem(mediaItem != null ? RESULT_OK : RESULT_CANCELED, mediaItem);
                    }
                });
                fatsv.setArguments(getIntent().getExtras());

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(ResourceIds.fragmentContainer, fatsv, FATSV_TAG);
                transaction.commit();
            }
        }
    }
}
