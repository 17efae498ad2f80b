/*
 * Runs the audio player screen: it binds the track layout, fills the details list, the play
 * button, the equalizer icon, the seek bar and the info-bar status, and turns swipes into track
 * steps on the OpenTrackScreenController that playerController() casts from the inherited
 * presenter. Favorite toggles are written late: toggleFavorite stores the new flag in
 * pendingStates and schedules a 3000 ms write in pendingRunnables. navigateByStep and onPause
 * flush that write early for the item being left, and refreshFavoriteState ignores stored state
 * while a write is pending. Folder actions launch a folder picker through one of two result
 * launchers, and selectedId carries the chosen item across that round trip.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.FavoriteHelper;
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.OpenTrackScreenController;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.folders.ui.FoldersPickerScreen;
import com.gallavio.folders.ui.model.AddToFolderHandler;
import com.gallavio.folders.ui.model.FolderPickerContract;
import com.gallavio.folders.ui.model.LegacyAddToFolderHandler;
import com.gallavio.folders.ui.model.RemoveFromFolderHandler;
import com.gallavio.util.Logger;
import com.gallavio.util.OptionalUtil;
import com.gallavio.util.RxUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.jetbrains.annotations.NotNull;

import sqlite.CursorValueReader;
import app.dialog.PlatformLocator;
import app.display.ScreenNavigator;
import app.factory.ServiceProvider;
import app.localization.MessageResolver;
import app.mediametadata.MediaMetadataUtils;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * Implementation of the open track screen
 *
 */
public class AndroidOpenTrackScreen extends AndroidOpenItemScreen {

    /**
     * Registered as a field initializer so registration happens before the activity starts, which
     * the activity result API requires; the picker's chosen folder id comes back through
     * handleAddResult.
     */
    private final ActivityResultLauncher<FoldersPickerScreen.FolderPickerConfiguration> launcher = registerForActivityResult(new FolderPickerContract(),
            this::handleAddResult);
    /**
     * Same picker contract as launcher, but its result goes to handleMoveResult, which moves the
     * item and closes the screen.
     */
    private final ActivityResultLauncher<FoldersPickerScreen.FolderPickerConfiguration> moveLauncher = registerForActivityResult(new FolderPickerContract(),
            this::handleMoveResult);
    /**
     * Its tag holds the last icon type applied, so onWindowFocusChanged can apply the same state
     * again.
     */
    private android.widget.ImageView equalizerView;

    private SeekBar seekBar;
    /**
     * Created in onCreate; it runs the delayed favorite writes on the thread that created it.
     */
    private Handler handler;
    private View detailView;
    private ImageView previewView;
    /**
     * One write runnable per item id while a favorite change is waiting to be stored; an entry is
     * removed only when its write runs, so a present key means "not stored yet".
     */
    private Map<Long, Runnable> pendingRunnables;
    /**
     * Maps an item id to the favorite state recorded at its last toggle, until it is stored.
     */
    private final Map<Long, Boolean> pendingStates = new HashMap<Long, Boolean>();
    /**
     * Item the folder picker acts on, set before a picker launch and read when the result arrives;
     * it is kept in the saved state so it survives recreation in between.
     */
    private Long selectedId;

    /**
     * pendingRunnables and handler are only created here, so the favorite paths that use them
     * cannot run before onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingRunnables = new HashMap<Long, Runnable>();


        handler = new Handler();
        setCircularPlayback(true);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Bundle.getLong gives 0 when the key was never written, which happens when selectedId was
        // null at save time.
        if (savedInstanceState != null) {
            selectedId = savedInstanceState.getLong("selectedId");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the controller's progress ticks once the screen is gone; onResume is where they
        // are restarted.
        playerController().stopProgressTimer();

    }

    /**
     * Re-queries the list after the current file is removed, points the cursor at the item that
     * now sits at the old playback index, and either closes the screen when nothing is left or
     * hands the cursor to the presenter.
     */
    @Override
    public void onFileDeleted() {

        int MusicPosition = presenter.getPlaybackState().getIndex();
        Long MusicGuid = presenter.getCurrentItem().getId();

        // Builds a fresh reader over the list with the current item's id as sort key; its cursor
        // is what the playback gets repositioned on.
        CursorValueReader reader = (CursorValueReader) queryResultProvider.withSortKey(MusicGuid)
                .createStorageItem(getApplicationContext());

        // Only a cursor that has not been moved yet is positioned, and only when the old index is
        // within the new count.
        if(reader.getCursor().isBeforeFirst() && MusicPosition <= reader.getCursor().getCount()) {

            // Example: the deleted track was index 5 and 5 tracks remain, so index 5 no longer
            // exists and the cursor moves to 4, the new last track; with index 2 it stays at 2,
            // which is now the following track.
            if (MusicPosition == reader.getCursor().getCount()) {
                //meaning this is the last track in the list makes current track item the last one
                reader.getCursor().moveToPosition(MusicPosition - 1);
            }else {
                //move pointer to current track
                reader.getCursor().moveToPosition(MusicPosition);
            }
        }

        Cursor reader1 = reader.getCursor();
        // An empty list means the deleted track was the last one, so the screen closes before any
        // playback update.
        if(reader1 ==null || reader1.getCount() ==0){
            //no more tracks close player screen
            close();
            return;
        }

        reader1.getPosition();

        // The presenter switches playback to the item under the cursor positioned above.
        presenter.updatePlayback(reader);

        // UI refresh is posted to the main thread because this callback is not tied to it.
        runOnUiThread(this::refreshAfterDelete);
    }

    @Override
    protected void initViews(Configuration configuration) {
        // Every view field used by the other methods is bound here, including the inherited ones,
        // so calls such as updateTrackProgress or applyPlayControl need this to have run first.
        Logger.traceWith("AndroidOpenTrackScreen", AndroidOpenTrackScreen::initUiMessage);

        setContentView(R.layout.actopentrack);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        previewView = findViewById(R.id.opentrack_imgpreview);
        progressBar = findViewById(R.id.opentrack_bar_progress);
        equalizerView = findViewById(R.id.opentrack_imgequalizer);

        nameLabel = findViewById(R.id.opentrack_lblname);
        detailsLayout = findViewById(R.id.opentrack_layitemdetails);
        previousButton = findViewById(R.id.opentrack_btnprevious);
        nextButton = findViewById(R.id.opentrack_btnnext);

        infoPanel = findViewById(R.id.opentrack_layinfopanel);
        playLayout = (RelativeLayout) findViewById(R.id.opentrack_layplay);
        playButton = findViewById(R.id.opentrack_btnplay);
        unplayableLabel = findViewById(R.id.opentrack_lblunplayable);

        // The info panel is always shown on this screen; its text rows come from onDetailsChanged
        // and showInfoDetail.
        infoPanel.setVisibility(View.VISIBLE);

        seekBar = findViewById(R.id.music_track_seek_bar);
    }

    @Override
    protected View getImagePreview() {
        // ColorIndicatorTask reads this view's background to tint the colour indicator.
        return previewView;
    }

    @Override
    public void setColorAsImage(int mediaColor) {

        Logger.traceWith("AndroidOpenTrackScreen", () -> colorPasteMessage(mediaColor));
        // The tint is applied on the UI thread because the task touches a view's drawable.
        ColorIndicatorTask imageLoadTask = new ColorIndicatorTask(this, mediaColor);
        runOnUiThread(imageLoadTask);
    }

    @Override
    protected GallavioSubsamplingScaleImageView getZoomableImage() {
        // The track layout has no zoomable image view, so null is returned.
        return null;
    }

    @Override
    protected void requestWindowFeatures() {
        // Window features must be requested before content is set, and initViews calls
        // setContentView.
        supportRequestWindowFeature(Window.FEATURE_PROGRESS);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    }

    /*
    * Shows the name and the details of the current item.
    * @param name of the item
    * @param id of the item
    * @param labels an array with the name of the details fields
    * @param values an array with the value of the details fields
    * @param isCopyrighted whether the copyright detail is shown
    */
    @Override
    protected void onDetailsChanged(String name, Long id,
                                              Vector<String> labels, Vector<String> values,
                                              boolean isCopyrighted) {

        Logger.traceWith("AndroidOpenTrackScreen", () -> detailsMessage(name));

        LayoutInflater inflater = null;
        // A null detailsLayout means initViews has not run yet, so the call is dropped rather than
        // failing on unbound views.
        if (detailsLayout == null) {
            // Screen not ready
            // This can happen if invoked too early
            Logger.errorWith("AndroidOpenTrackScreen", AndroidOpenTrackScreen::detailsNotReadyMessage);
            return;
        }

        // Set the name
        nameLabel.setText(name);

        // Added the details
        detailsLayout.removeViews(0, detailsLayout.getChildCount());

        // All rows are rebuilt on each call after the old ones are cleared, which also clears the
        // status row added by showInfoDetail.
        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // First detail has no divider
        boolean first = true;
        // labels and values are read as parallel lists by index, so values needs at least as many
        // entries as labels.
        for (int i=0; i<labels.size(); ++i) {
            String l = labels.elementAt(i);
            String v = values.elementAt(i);

            // Blank values produce no row. Example: values "" and "Artist X" give only one row,
            // and because first is still true it is the row whose divider is hidden.
            if (v == null || v.trim().length() == 0) {
                continue;
            }
            Logger.info("AndroidOpenTrackScreen", () -> settingDetailMessage(l, v));

            View dview = inflater.inflate(R.layout.vwopentrackdetail, null);
            View div = dview.findViewById(R.id.opentrackdetail_shadivider);
            TextView lbl = dview.findViewById(R.id.opentrackdetail_lblLabel);
            TextView val = dview.findViewById(R.id.opentrackdetail_lblValue);


            // Only the first row actually added has no divider, so rows read as separated without
            // a line above the top one.
            if(first) {
                div.setVisibility(View.GONE);
                first = false;
            }

            lbl.setText(l);
            int titleColor = getResources().getColor(R.color.custom_music_text_key_color);
            lbl.setTextColor(titleColor); //set text color);

            val.setText(v);
            int subTitleColor = getResources().getColor(R.color.custom_music_text_value_color);
            val.setTextColor(subTitleColor); //set text color);
            detailsLayout.addView(dview);

        }

        if(isCopyrighted){
            View dview = SourceHolderFragment.createCopyView(localizer.getString("open_item_copyrighted_label"),
                    localizer.getString("open_item_copyrighted_value"), getApplicationContext());
            detailsLayout.addView(dview);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A playback in PENDING mode needs the question screen listener registered again each time
        // the screen returns to the foreground.
        Playback playback = plugin.getItemPlayer().getPlayback();
        if (playback != null && playback.getMode() == Playback.PlaybackMode.PENDING) {
            // In case this audio is in pending mode, register the playback question listener
            controller.getConnectionProvider().registerScreenListener(
                    Controller.ScreenID.TRACK_PLAYBACK_QUESTION_SCREEN_ID,
                    plugin);
        }

        // Restart the progress timer
        OptionalUtil.optionalOf(this::playerController).ifPresent(OpenTrackScreenController::restartProgressTimer);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.traceWith("AndroidOpenTrackScreen", () -> windowFocusMessage(hasFocus));
        super.onWindowFocusChanged(hasFocus);

        // Applying the icon type stored in the tag again restarts the equalizer frame animation
        // once the window has focus; with no tag yet nothing is changed.
        Integer currentIconType = (Integer)equalizerView.getTag();
        if (currentIconType != null) {
            Logger.debugWith("AndroidOpenTrackScreen", () -> equalizerRestoreMessage(currentIconType));
            updateEqualizerIcon(currentIconType);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replaces the stored intent so later getIntent calls see the newest one rather than the
        // one that created the screen.
        setIntent(intent);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            // A fling that drifts vertically more than swipeMaxOffPath is not treated as a
            // horizontal swipe and is reported as unhandled.
            if (Math.abs(e1.getY() - e2.getY()) > swipeMaxOffPath) {
                return false;
            }
            // Horizontal swipe moves to the next or previous track
            if (e1.getX() - e2.getX() > swipeMinDistance && Math.abs(velocityX) > swipeThresholdVelocity) {
                // Example: a fling from x=500 to x=200 is right-to-left, so if 300 exceeds
                // swipeMinDistance and the speed exceeds the threshold it moves to the next track;
                // the mirror case moves back one.
                navigateByStep(1);
            } else if (e2.getX() - e1.getX() > swipeMinDistance && Math.abs(velocityX) > swipeThresholdVelocity) {
                navigateByStep(-1);
            }
        } catch (Exception exception) {
            Logger.errorWithThrowable("AndroidOpenTrackScreen", AndroidOpenTrackScreen::flingErrorMessage, exception);
        }
        // Every other case, including a short or slow fling or a caught exception, still reports
        // the event as handled.
        return true;
    }

    @Override
    protected boolean navigateByStep(int step) {
        // The id is read before the base class moves, so it names the track being left.
        long previousId = playerController().getCurrentItem().getId();

        boolean result = super.navigateByStep(step);

        // On a successful move the menu is rebuilt for the new track and any pending favorite
        // write of the old track runs at once instead of waiting out its delay.
        if (result) {
            invalidateOptionsMenu();
            repostPending(previousId);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        ItemLocation currentItem = playerController().getCurrentItem();
        // Leaving the screen flushes the current track's pending favorite write so it is stored
        // before the screen may be destroyed.
        if (currentItem.getId() != null) {

            repostPending(currentItem.getId());
        }
    }

    @Override
    protected boolean isAutoStartEnabled() {
        return false;
    }

    /**
     * Sets the correct icon based on the given iconType
     */
    private void applyPlayControl(int iconType, OpenItemScreen.Callback callback) {
        // The seek listener is installed again on every call, so it exists after the first play
        // control update.
        seekBar.setOnSeekBarChangeListener(new TrackSeekListener(this));

        Logger.debugWith("AndroidOpenTrackScreen", () -> playControlShowMessage(iconType));

        // A null callback keeps whatever click listener the button already has.
        if (callback != null) {
            playButton.setOnClickListener(view -> playControlClick(callback, view));
        }
        // The tag holds the boxed icon type, and both sides come from Integer.valueOf, so small
        // types compare as the same object and the image and equalizer are only changed when the
        // type changes.
        if (playButton.getTag() != Integer.valueOf(iconType)) {

            playButton.setImageResource(getPlayIconResource(iconType));
            playButton.setTag(iconType);

            updateEqualizerIcon(iconType);

            // Only type 5 keeps an animation running on the button; every other type stops it.
            if (iconType != 5) {
                playButton.clearAnimation();
            }

            Logger.debugWith("AndroidOpenTrackScreen", AndroidOpenTrackScreen::imageSetMessage);
        } else {
            Logger.debugWith("AndroidOpenTrackScreen", AndroidOpenTrackScreen::imageUnchangedMessage);
        }
    }

    private static void playControlClick(OpenItemScreen.Callback callback, View v) {
        Logger.debugWith("AndroidOpenTrackScreen", AndroidOpenTrackScreen::playClickMessage);
        callback.onCompleted();
    }

    @Override
    public void setOpenItemState(OpenItemScreen.OpenItemState state) {
        super.setOpenItemState(state);
        // States without a case leave newStatus null, which showInfoDetail treats as "remove the
        // status row".
        String newStatus = null;
        switch (state) {
            case UPLOADING:
                newStatus = getString(R.string.open_item_infobar_uploading);
                break;
            case VALIDATING:
                newStatus = getString(R.string.open_item_infobar_validating);
                break;
            case SAVING:
                newStatus = getString(R.string.open_item_infobar_saving);
                break;
            case NEED_WIFI_TO_UPLOAD:
                newStatus = getString(R.string.open_item_infobar_notuploaded_pendingwifi);
                break;
            case NEED_NETWORK_TO_UPLOAD:
                newStatus = getString(R.string.open_item_infobar_notuploaded_pendingnetwork);
                break;
            case NEED_NETWORK_TO_DOWNLOAD:
                newStatus = getString(R.string.open_item_infobar_notdownloaded_pendingnetwork);
                break;
            case NOT_ENOUGH_SPACE:
                newStatus = getString(R.string.open_item_infobar_quota_exceeded);
                break;
            case NOT_ENOUGH_SPACE_SUBS_ENABLED:
                newStatus = getString(R.string.open_item_infobar_quota_exceeded_subscriptions_enabled);
                break;
            case REMOTE_ITEM:
                newStatus = getString(R.string.open_item_infobar_not_saved_on_device);
                break;
            case ITEMOVERMAXSIZE:
                newStatus = getString(R.string.open_item_infobar_oversize);
                break;
        }

        final String _newStatus = newStatus;
        // A final copy is needed for the lambda, and the view change is posted because this may be
        // called from a non-UI thread.
        runOnUiThread(() -> setInfoBarText(_newStatus));
    }

    @Override
    public void showPlayControl(final OpenItemScreen.Callback callback, final int newIconType) {
        Logger.traceWith("AndroidOpenTrackScreen", () -> playControlTypeMessage(newIconType));

        // All view work is moved to the UI thread; the end log runs right after posting, before
        // the control has actually changed.
        runOnUiThread(() -> applyPlayControl(newIconType, callback));

        Logger.traceWith("AndroidOpenTrackScreen", AndroidOpenTrackScreen::playControlEndMessage);
    }

    @Override
    public void updateTrackProgress(int trackCurrentProgress , int totalDuration) {
        // A zero or negative duration means no known length, so the bar is hidden and its old
        // values are left as they were.
        if (totalDuration <= 0) {
            Logger.debugWith("AndroidOpenTrackScreen", AndroidOpenTrackScreen::hideSeekBarMessage);
            seekBar.setVisibility(View.GONE);
            return;
        }
        if (seekBar.getVisibility() == View.GONE) {
            seekBar.setVisibility(View.VISIBLE);
        }

        // Max is set to the full duration so progress uses the same units. Example: 30000 of
        // 120000 draws the thumb at one quarter, and TrackSeekListener sends the thumb value back
        // in those units.
        seekBar.setMax(totalDuration);
        seekBar.setProgress(trackCurrentProgress);

    }

    /**
     * Gets the resource id of the image to show based on the given iconType
     *
     * @param iconType the play control icon type
     * @return the drawable resource id
     */
    protected int getPlayIconResource(int iconType) {
        // Types 4 and 5 share one image, type 7 has its own, and every other type falls back to
        // the default image.
        switch (iconType) {
            case 4:
            case 5:
                return 2131232574;
            case 7:
                return 2131232576;
            default:
                return 2131232575;
        }
    }

    private void setInfoBarText(String text){
        // Called through runOnUiThread from setOpenItemState.
        showInfoDetail(text);
    }
    private void removeDetailView() {
        // Removes only the status row made by inflateDetailView, leaving the detail rows in place.
        if (detailView != null) {
            detailsLayout.removeView(detailView);
        }
    }

    private void inflateDetailView() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // The status row reuses the detail row layout and is added at the end of the list, with
        // its value left empty for showInfoDetail to fill.
        detailView = inflater.inflate(R.layout.vwopentrackdetail, null);
        detailsLayout.addView(detailView);

        TextView lbl = detailView.findViewById(R.id.opentrackdetail_lblLabel);
        int titleColor = getResources().getColor(R.color.custom_music_text_key_color);
        lbl.setTextColor(titleColor); //set text color);
        lbl.setText(Controller.getInstance().getStorage().getString("open_item_info"));
        TextView val = detailView.findViewById(R.id.opentrackdetail_lblValue);
        val.setText("");
        int subTitleColor = getResources().getColor(R.color.custom_music_text_value_color);
        val.setTextColor(subTitleColor); //set text color);
    }

    private void showInfoDetail(String text) {
        // The old status row is always removed first, so at most one is shown.
        removeDetailView();

        // A null text ends here, which leaves the list without a status row.
        if (text == null) {
            return;
        }

        inflateDetailView();
        TextView val = detailView.findViewById(R.id.opentrackdetail_lblValue);

        val.setText(text);

    }

    private OpenTrackScreenController playerController(){
        // presenter is cast on each call, so it must be an OpenTrackScreenController or every
        // method using this fails.
        return (OpenTrackScreenController)presenter;
    }

    private void repostPending(long id) {
        if (pendingRunnables.containsKey(id)) {
            // The runnable is taken off the delayed queue and posted again without delay, so the
            // write runs at the next loop turn and not twice; items with no pending write are left
            // alone.
            handler.removeCallbacks(pendingRunnables.get(id));
            handler.post(pendingRunnables.get(id));
        }
    }

    /**
     * Only the first toggle within the 3000 ms window schedules a write. The write uses the flag
     * recorded at the last toggle, so the final state is stored. Example: toggles at 0 s and 1 s give one write
     * at 3 s with the second toggle's state.
     */
    private void scheduleHide(long id) {
        // The same runnable object is stored and posted, which is what lets repostPending find and
        // cancel the delayed copy.
        if (!pendingRunnables.containsKey(id)) {
            pendingRunnables.put(id, () -> onPendingTimeout(id));
            handler.postDelayed(pendingRunnables.get(id), 3000);
        }
    }

    @NotNull
    private Long currentTrackId() {
        // Looks up the metadata entry for the current item and parses its guid as a long; a
        // non-numeric guid makes parseLong throw NumberFormatException.
        return Long.parseLong(MediaMetadataUtils.getGuid(MediaMetadataUtils.findItemByKey(
                playerController().getCurrentItem().getId(), plugin.getMetadataTable())));
    }

    private Long currentItemId() {
        // Returns the player's own item id, unlike currentTrackId, which returns the parsed
        // metadata guid.
        return playerController().getCurrentItem().getId();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        // Disable the fragment previewer options
        if (menu.findItem(R.id.menuid_fragment_info) != null) {
            // Info and share are always hidden on this screen, whatever the base menu showed.
            menu.findItem(R.id.menuid_fragment_info).setVisible(false);
        }

        if (menu.findItem(R.id.menuid_share) != null) {
            menu.findItem(R.id.menuid_share).setVisible(false);
        }

        // With folder options on, remove is shown as the previewer option decides and move is
        // always shown; otherwise only add to folders is shown.
        if (createPreviewerOption().getShowFolderOptions()) {
            MenuItem removeFromItem = menu.findItem(R.id.menuid_fragment_remove_from_folder);
            if (removeFromItem != null) {
                removeFromItem.setVisible(createPreviewerOption().showRemoveFromFolderOption());
            }

            MenuItem moveToItem = menu.findItem(R.id.menuid_fragment_move_to_folder);
            if (moveToItem != null) {
                moveToItem.setVisible(true);
            }
        } else {
            MenuItem addToFolderItem = menu.findItem(R.id.menuid_fragment_add_to_folders);
            if (addToFolderItem != null) {
                addToFolderItem.setVisible(true);
            }
        }

        // Runs on each menu preparation so the favorite items match stored state for the track now
        // shown.
        refreshFavoriteState();

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menuid_fragment_add_to_folders:
                addToFolder();
                return true;
            case R.id.menuid_fragment_move_to_folder:
                moveToFolder();
                return true;

            case R.id.menuid_fragment_remove_from_folder:
                removeFromFolder();
                return true;

            // Both menu items run the same toggle, since only one of them is visible at a time.
            case R.id.menuid_favorites:
            case R.id.menuid_non_favorites:
                toggleFavorite();
                return true;

            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void updateMenuState(boolean isPlayPostponed) {
        // Before the menu is first created there are no items to update, so the call does nothing.
        if (optionsMenu != null) {
            MenuItem favItem = FavoriteHelper.findFavoriteItem(optionsMenu, false);
            MenuItem nonFavoriteItem = FavoriteHelper.findNonFavoriteItem(optionsMenu, false);
            FavoriteHelper.updateMenuItems(this, isPlayPostponed, favItem, nonFavoriteItem);
        }
    }

    private void addToFolder() {
        // selectedId is set before the asynchronous work, because handleAddResult reads it when
        // the picker returns.
        selectedId = currentItemId();
        MessageResolver messageResolver = controller.getStorage();
        ScreenNavigator navigator = controller.getConnectionProvider();
        AddToFolderHandler legacy = new AddToFolderHandler(ServiceProvider.createTelemetry(), PlatformLocator.getSettings(),
                messageResolver, navigator);
        // The picker is only launched when the handler emits a result, and that emission is
        // observed on the main thread, where launching is done.
        new LegacyAddToFolderHandler(legacy, navigator,
                messageResolver).handleLuidAddToFolder(Collections.singletonList(selectedId), plugin)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::launchAddToFolder, RxUtils.logError);
    }

    private void launchAddToFolder(List<?> names) throws Throwable {
        // The list of names is not used; its arrival only triggers the picker launch.
        launcher.launch(FolderPickerContract.getAddConfiguration());
    }

    private void moveToFolder() {
        // Move uses the parsed metadata guid, while add uses the player's item id.
        selectedId = currentTrackId();
        MessageResolver messageResolver = controller.getStorage();
        ScreenNavigator navigator = controller.getConnectionProvider();
        AddToFolderHandler legacy = new AddToFolderHandler(ServiceProvider.createTelemetry(), PlatformLocator.getSettings(),
                messageResolver, navigator);
        // Once the filtered items arrive the move picker launches on the main thread; errors are
        // only logged.
        legacy.getFilteredItems(Collections.singletonList(selectedId), plugin)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::launchMoveToFolder, RxUtils.logError);
    }

    private void launchMoveToFolder(List<?> names) throws Throwable {
        // As with add, the emitted list only triggers the launch.
        moveLauncher.launch(FolderPickerContract.getMoveConfiguration());
    }

    private void handleAddResult(Long folderId) {
        // A null folder id is what the picker returns when nothing was chosen, and then nothing is
        // done.
        if (folderId != null) {
            MessageResolver messageResolver = controller.getStorage();
            ScreenNavigator navigator = controller.getConnectionProvider();
            AddToFolderHandler handler = new AddToFolderHandler(ServiceProvider.createTelemetry(), PlatformLocator.getSettings(), messageResolver,
                    navigator);
            new LegacyAddToFolderHandler(handler, navigator, messageResolver).
                    handleSapiCallWithProgress(this, Collections.singletonList(selectedId), folderId).
                    subscribe(RxUtils.emptyAction, RxUtils.logError);
        }
    }

    private void handleMoveResult(Long folderId) {
        // After the call completes the screen finishes with the removed result, because the track
        // has moved out of the current folder.
        if (folderId != null) {
            MessageResolver messageResolver = controller.getStorage();
            ScreenNavigator navigator = controller.getConnectionProvider();
            AddToFolderHandler handler = new AddToFolderHandler(ServiceProvider.createTelemetry(), PlatformLocator.getSettings(), messageResolver,
                    navigator);
            handler.performSapiCall(Collections.singletonList(selectedId), folderId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::finishWithRemovedResult, RxUtils.logError);
        }
    }

    private void removeFromFolder() {

        // Removal uses the metadata guid, parsed in the same way as currentTrackId.
        Long trackId = Long.parseLong(MediaMetadataUtils.getGuid(MediaMetadataUtils.findItemByKey(
                playerController().getCurrentItem().getId(), plugin.getMetadataTable())));
        Long parentFolderId = createPreviewerOption().getParentFolderId();

        // Without a parent folder id there is nothing to remove from, so only an error is logged.
        if (parentFolderId != null) {
            MessageResolver messageResolver = controller.getStorage();
            ScreenNavigator navigator = controller.getConnectionProvider();
            RemoveFromFolderHandler handler = new RemoveFromFolderHandler(ServiceProvider.createTelemetry(), PlatformLocator.getSettings(),
                    messageResolver, navigator);
            handler.handleRemoveFromFolder(Collections.singletonList(trackId), parentFolderId)
                    .subscribe(this::finishWithRemovedResult, RxUtils.logError);
        } else {
            Logger.errorWith("AndroidOpenTrackScreen", AndroidOpenTrackScreen::parentFolderMissingMessage);
        }

    }

    private void finishWithRemovedResult() {
        // RESULT_OK plus the marker extra tells the opener that the item left its folder.
        setResult(RESULT_OK, new Intent().putExtra("REMOVED_FROM_FOLDER", "REMOVED_FROM_FOLDER"));
        finish();
    }

    private void toggleFavorite() {
        // Order matters: the flag is toggled first, so the menu and the recorded state both get
        // the new value.
        playerController().togglePlayPostponed();
        updateMenuState(playerController().isPlayPostponed());
        // The flag recorded here overwrites any earlier toggle of the same item; the write
        // scheduled next reads it only when it runs.
        pendingStates.put(playerController().getCurrentItem().getId(), playerController().isPlayPostponed());
        scheduleHide(playerController().getCurrentItem().getId());
    }

    private void refreshAfterDelete(){
        // Called through runOnUiThread from onFileDeleted.
        presenter.refreshUi();
    }

    private void refreshFavoriteState() {
        long id = playerController().getCurrentItem().getId();
        // While a write is pending the stored value is out of date, so it is not read back over
        // the unsaved toggle.
        if (!pendingRunnables.containsKey(id)) {
            boolean isFavorite = MediaMetadataUtils.isFavorite(
                    MediaMetadataUtils.findItemByKey(id, plugin.getMetadataTable()));
            // Example: stored favorite is true and the controller's flag is false, so the flag is
            // toggled to true and the menu then shows the stored state.
            if (isFavorite != playerController().isPlayPostponed()) {
                playerController().togglePlayPostponed();
            }

            updateMenuState(isFavorite);
        }
    }

    private void onPendingTimeout(long id) {
        // Writes the flag recorded at this item's last toggle, then drops the entry so later
        // refreshes read stored state again.
        FavoriteHelper.setFavorite(id, plugin, pendingStates.remove(id));
        pendingRunnables.remove(id);
    }

    /**
     * These static builders are passed to Logger calls as method references or lambdas.
     */
    private static String imageUnchangedMessage() {
        return "No need to change image resource";
    }

    private static String playClickMessage() {
        return "Click on playcontrol button!";
    }

    private static String imageSetMessage() {
        return "Set image resource";
    }

    private static String hideSeekBarMessage() {
        return "duration is less or equal to zero, hiding track seek bar";
    }

    private static String playControlShowMessage(int iconType) {
        return "Showing play control icontype = " + iconType;
    }

    private static String playControlTypeMessage(int iconType) {
        return "showPlayControl iconType=" + iconType;
    }

    private static String playControlEndMessage() {
        return "showPlayControl end";
    }

    private static String settingDetailMessage(String label, String value) {
        return "Setting " + label + " to \"" + value + "\"";
    }

    private static String detailsNotReadyMessage() {
        return "Cannot set details: screen not initialized";
    }

    private static String detailsMessage(String name) {
        return "setDetailsInternal " + name;
    }

    private static String colorPasteMessage(int mediaColor) {
        return "Pasting color " + mediaColor;
    }

    private static String equalizerIconMessage(int newIconType) {
        return "setEqualizerIcon " + newIconType;
    }

    private static String parentFolderMissingMessage() {
        return "Parent folder id not set!";
    }

    private static String equalizerRestoreMessage(Integer currentIconType) {
        return "Restoring equalizer icon of type " + currentIconType;
    }

    private static String windowFocusMessage(boolean hasFocus) {
        return "onWindowFocusChanged " + hasFocus;
    }

    private static String flingErrorMessage() {
        return "Cannot detect fling";
    }

    private static String initUiMessage() {
        return "Initializing UI";
    }

    private void updateEqualizerIcon(int newIconType) {
        Logger.traceWith("AndroidOpenTrackScreen", () -> equalizerIconMessage(newIconType));

        // The type is saved before any drawing so onWindowFocusChanged can apply it again later.
        equalizerView.setTag(newIconType);

        // Types 4 and 7 run the equalizer frame animation, type 5 shows a spinning image, type 6
        // shows the equalizer stopped, and any other type hides the view.
        if (newIconType != 4 && newIconType != 7) {
            if (newIconType == 5) {
                equalizerView.setBackgroundResource(android.R.color.transparent);
                equalizerView.setImageResource(R.drawable.common_spinner_white_76);
                Animation anim = equalizerView.getAnimation();
                if (anim == null) {
                    // An animation already attached to the view is reused; the spinning one is
                    // loaded only when none is set.
                    anim = AnimationUtils.loadAnimation(this, R.anim.spinning);
                }
                equalizerView.setAnimation(anim);
                equalizerView.startAnimation(anim);
                equalizerView.setVisibility(View.VISIBLE);
            } else if (newIconType == 6) {
                equalizerView.clearAnimation();
                equalizerView.setBackgroundResource(android.R.color.transparent);
                equalizerView.setImageResource(R.drawable.equalizer_animation);
                ((AnimationDrawable) equalizerView.getDrawable()).stop();
                equalizerView.setVisibility(View.VISIBLE);
            } else {
                equalizerView.clearAnimation();
                // The animation is cleared before hiding so it does not keep running on a hidden
                // view.
                equalizerView.setVisibility(View.GONE);
            }
        } else {
            equalizerView.clearAnimation();
            equalizerView.setBackgroundResource(android.R.color.transparent);
            equalizerView.setImageResource(R.drawable.equalizer_animation);
            ((AnimationDrawable) equalizerView.getDrawable()).start();
            equalizerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle savedInstanceState) {
        // Nothing is written when no item was chosen, which is why onCreate can read back 0.
        if (selectedId != null) {
            savedInstanceState.putLong("selectedId", selectedId);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Package-level access to the controller for TrackSeekListener, which cannot call the private
     * method.
     */
    static OpenTrackScreenController getPlayerControl(AndroidOpenTrackScreen screen) {return screen.playerController();}
}
