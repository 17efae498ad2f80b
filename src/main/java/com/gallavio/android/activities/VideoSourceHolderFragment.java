package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.work.transcoding.TriggerTranscodingWorker;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.CastPlaybackItem;
import com.gallavio.client.controller.FaceDetectionShareController;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemLocationArrayPlayback;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.storage.Record;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import analytics.AnalyticsManager;
import tracking.AnalyticsParams;
import app.analytics.EventExtras;
import app.display.BaseScreen;
import app.display.ScreenNavigator;
import app.family.FamilyPlugin;
import app.localization.MessageResolver;
import app.mediametadata.MediaMetadataUtils;
import app.mediametadata.TranscodingRelation;
import app.dialog.PlatformLocator;
import app.plugins.SyncSource;

import java.util.Locale;

/**
 * SourceHolderFragment for videos.
 */
public class VideoSourceHolderFragment extends PlayableItemSourceHolderFragment
        implements Cast.CastListener {

    /**
     * castState always holds one of these three values. A successful onCastResult moves idle or
     * loading to casting, onPlay moves casting to loading, and onDisconnect always returns to
     * idle.
     */
    private int stateIdle = 0;
    private int stateLoading = 1;
    private int stateCasting = 2;
    private int castState = stateIdle;

    /**
     * Assigned in onCreateView; onPlay and every cast callback dereference it, so they need the
     * view to have been created.
     */
    private Cast castController;

    private View stubView;
    private ImageView playButton;

    private View progressLoader;

    @Override
    protected boolean usesSystemUiVisibility() {
        return true;
    }

    /**
     * Plays nothing when offline. Otherwise the bandwidth saver gets a callback carrying the item
     * size, and playback resumes from BandwidthSaverThread through continuePlayback, not on this
     * call's thread.
     */
    @Override
    protected void playWithPlayer(ItemPlayer player, ItemLocation itemLocation) {

        // The host activity must be a BaseScreen, or this cast throws ClassCastException.
        BaseScreen screen = (BaseScreen) getActivity();

        if(!isConnectedOrToast()) {
            return;
        }

        long size = getItemSize(itemLocation.getMetadata());
        BandwidthCheckCallback bandwidthCheckCallback = new BandwidthCheckCallback(this, player, itemLocation, size);
        AppInitializer.fromContext(getActivity()).getController().getBandwidthSaver().runTransferDefault(screen, bandwidthCheckCallback, false, false, false);

    }

    /**
     * Reads the "size" column; BandwidthCheckCallback.allowBytes compares this value with the byte
     * count it is given.
     */
    private long getItemSize(Record record) {
        return record.getLong(record.indexOf("size"));
    }

    /**
     * Static entry point for BandwidthSaverThread, so this runs on that background thread.
     */
    static void continuePlayback(
            VideoSourceHolderFragment fragment,
            ItemPlayer player,
            ItemLocation itemLocation) {
        fragment.checkTranscodingAndPlay(player, itemLocation);
    }

    /**
     * Nothing is cast when itemLocationLow is null. castState is not changed here; onCastResult
     * changes it later.
     */
    public void castItem(boolean playAfter, SyncSource source,
            ItemLocation itemLocationLow) {
        if (itemLocationLow != null) {
            castController.loadItem(source, itemLocationLow.getMetadata());
        }
    }

    /**
     * stubView is set in onCreateView, so the view must exist. The video icon shows only while the
     * fallback image does.
     */
    @Override
    protected void onFallbackImageChanged(boolean showing) {
        if(showing) {
            stubView.setVisibility(View.VISIBLE);
        } else {
            stubView.setVisibility(View.GONE);
        }
    }

    /**
     * Created on the first request; later calls return the same instance.
     */
    @Override
    public FaceDetectionShareController getSourceHolderFragmentController() {
        if (fragmentController == null) {
            fragmentController = new CastPlaybackItem(getActivity(), this, getRefreshablePlugin(),
                    getItemId());
        }

        return fragmentController;
    }

    /**
     * A failed result leaves the state unchanged, and a success while already casting changes
     * nothing.
     */
    @Override
    public void onCastResult(boolean result) {
        if ((castState == stateIdle ||
             castState == stateLoading) &&
            result == true) {
            castState = stateCasting;
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Family sources get no video-specific menu entries.
        if(!isFamily()) {
            inflater.inflate(R.menu.menu_singleitem_not_family_video, menu);
        }
    }

    /**
     * The stub is inflated before cast setup because playButton and progressLoader are looked up
     * inside it. An item the cast device can already play starts in the casting state with the
     * pause icon.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        ViewStub stubPause = v.findViewById(R.id.stub_videoicon);
        stubView = stubPause.inflate();
        stubView.setVisibility(View.VISIBLE);

        //Init cast service
        castController = PlatformLocator.getCast();
        // Removed again in onDestroyView and onDestroy.
        castController.addListener(this);
        playButton = stubView.findViewById(R.id.openitem_btnplay);
        if (playButton != null) {
            playButton.setVisibility(View.VISIBLE);

            final SyncSource plugin = getRefreshablePlugin();

            // Verify if this item can be played in cast
            // Family is not a supported source
            if (!(plugin instanceof FamilyPlugin) && castController.canPlayById(getArguments().getLong("item_id"), plugin)) {
                //If it is possible then playButton image changed to pause symbol
                postShowPauseButton();
                // The next onPlay then takes the release branch instead of loading the item again.
                castState = stateCasting;
            }
        }

        // Loader handling
        progressLoader = stubView.findViewById(R.id.openitem_progress_loader);
        // The loader stays hidden until setPlayControlVisible(false) shows it in place of the play
        // button.
        if (progressLoader != null) {
            progressLoader.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onDestroy() {
        castController.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops cast callbacks once the play button and loader views are gone.
        castController.removeListener(this);
    }

    /**
     * The state returns to idle on every disconnect. The play icon comes back only for items the
     * device could play.
     */
    @Override
    public void onDisconnect() {
        // We have disconnected from the Cast device
        if (castController.canPlayById(getArguments().getLong("item_id"), getRefreshablePlugin())) {
            // Restore the play button
            postUpdatePlayButton();
            setPlayControlVisible(true);
        }
        castState = stateIdle;
    }

    /**
     * With a connected cast device and a non-family source, every path returns true and neither
     * plays locally nor logs the event. Otherwise local playback runs, and the play event is
     * logged whether it succeeded or not.
     */
    @Override
    public boolean onPlay() {
        SyncSource selectedPlugin = getRefreshablePlugin();

        // Cast support for the video player
        if ( castController.isConnected() && !(selectedPlugin instanceof FamilyPlugin)) {
            boolean canPlay = castController.canPlayById(getArguments().getLong("item_id"), selectedPlugin);
            // The item is being cast: move to the loading state
            if (canPlay && castState != stateIdle && castState != stateLoading) {
                castState = stateLoading;
                castController.release();
            } else {
                // Reached in the loading state: reconnect and go back to casting.
                if (canPlay && castState != stateIdle) {
                    boolean canPlayCast = castController.canPlayById(getArguments().getLong("item_id"), selectedPlugin);
                    if (canPlayCast) {
                        castController.connect();
                        castState = stateCasting;
                    }
                } else {
                    //The item is not being cast, cast its video
                    ScreenNavigator dm = AndroidDisplayManager.getDisplayManager(getActivity());
                    // Reached when the device can't play this item yet or nothing is being cast.
                    MessageResolver ml = AndroidLocalization.create(getActivity());
                    BaseScreen currentScreen = (BaseScreen) getActivity();
                    ItemLocation itemLocation = new ItemLocation(getArguments().getLong("item_id"),
                            selectedPlugin);

                    // Disallowing cast for Dropbox
                    if (MediaMetadataUtils.isDropboxOrigin(itemLocation.getMetadata())) {
                        // Dropbox items stay idle and only show an error naming the source.
                        castState = stateIdle;
                        dm.showError(currentScreen, ml.getStringForSuffix("chromecast_cannot_cast", selectedPlugin.getName()));
                    } else {
                        // This message is displayed while the user is waiting for the video to load
                        dm.showError(currentScreen, ml.getString("cast_video_please_wait"));
                        // castState becomes casting only when onCastResult later reports success.
                        castItem(false, selectedPlugin, itemLocation);
                    }
                }
            }

            return true;
        }

        // Standard play flow
        boolean result = super.onPlay();
        if (!result) {
            // This item cannot be played, check if it is waiting for the transcoding
            Record r = MediaMetadataUtils.findItemByKey(getItemId(), getRefreshablePlugin().getTable());
            // No record, or a blank guid, shows no message at all.
            if (r != null) {
                String guid = r.getString(r.indexOf("guid"));
                if (StringUtil.isNotBlank(guid)) {
                    TranscodingRelation relationManager = new TranscodingRelation();
                    String status = relationManager.getStatus(guid);
                    // "P" is compared case-sensitively here, unlike the "R" check in
                    // checkTranscodingStatus. Any other status, null included, gives the
                    // unplayable message.
                    if (status != null && status.equals("P")) {
                        showTranscodingDialog();
                    } else {
                        Logger.info("VideoSourceHolderFragment", "This item cannot be played: hide the play control");
                        showUnplayableMessage();
                    }
                }
            }
        }

        logPlayEvent();

        return result;
    }

    /**
     * Ignored for items the device can't play.
     */
    @Override
    public void onRemoteMediaPlayerMetadataUpdated() {
        if (castController.canPlayById(getArguments().getLong("item_id"), getRefreshablePlugin())) {
            updateCastState();
        }
    }

    @Override
    public void onRemoteMediaPlayerStatusUpdated() {
        if (castController.canPlayById(getArguments().getLong("item_id"), getRefreshablePlugin())){
            updateCastState();
        } else  {
            // The device can't play this item, so only the play icon is reset.
            postUpdatePlayButton();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Brings the icon and loader in line with the cast controller's current progress before
        // any click can arrive.
        updateCastState();

        if (playButton != null) {
            playButton.setOnClickListener(v -> onPlayClicked(v));
        }

        // Runs on every view creation, so an "R" status enqueues a transcoding request each time
        // the view is recreated.
        checkTranscodingStatus();
    }

    /**
     * Movie records get one icon and all others get the other. Any failure while looking up the
     * record falls back to the non-movie icon. It touches views, so callers post it to the UI
     * thread.
     */
    private void updatePlayButtonIcon() {
        // Drawable resource ids for the two play button images
        try {
            Record r = MediaMetadataUtils.findItemByKey(getItemId(), getRefreshablePlugin().getTable());
            if (r != null && MediaMetadataUtils.isMovie(r)) {
                playButton.setBackgroundResource(2131232594);
            } else {
                playButton.setBackgroundResource(2131232593);
            }
        } catch (Exception e){
            playButton.setBackgroundResource(2131232593);
        }
    }

    private void showPauseButton() {
        playButton.setBackgroundResource(R.drawable.openitem_btnpause);
    }

    private void setPlayButtonVisibility(int visibility) {

        playButton.setVisibility(visibility);
    }

    private void setProgressVisible(boolean visible) {
        progressLoader.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The play control and the loader are always shown as opposites. INVISIBLE keeps the button's
     * layout space. Both changes are posted, so any thread may call this.
     */
    private void setPlayControlVisible(boolean visible) {
        final int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        runOnUiThread(() -> setPlayButtonVisibility(visibility));
        postProgressVisible(!visible);
    }

    private void postProgressVisible(boolean visible) {
        runOnUiThread(() -> setProgressVisible(visible) );
    }

    private void postUpdatePlayButton() {
        runOnUiThread(() -> updatePlayButtonIcon());
    }

    private void postShowPauseButton() {
        runOnUiThread(() -> showPauseButton() );
    }

    private void onPlayClicked(View view) {
        Logger.debug("VideoSourceHolderFragment", "Click Play!");
        onPlay();
    }

    /**
     * Always starts at position 0 of a one-item playback. The player handles the screen on a new
     * thread, which reads the activity only when it runs.
     */
    private void startPlayback(
            ItemPlayer player,
            ItemLocation itemLocation) {
        Playback playback = new ItemLocationArrayPlayback(itemLocation);
        playback.setPosition(playback.new Position(0));
        player.setPlayback(playback);

        Thread thread = new Thread() {
            @Override
            public void run() {
                BaseScreen currentScreen = (BaseScreen) getActivity();
                player.handleMessage(currentScreen);
            }
        };
        thread.start();
    }

    // Checks whether the video is still being transcoded before starting the playback.
    // Only called when the video is played without cast
    private void checkTranscodingAndPlay(final ItemPlayer player, final ItemLocation itemLocation) {

        // The waiting message shows on every call, each retry included. refreshUrls runs before
        // isTranscoding so the check uses freshly loaded URLs.
        MessageResolver ml = AndroidLocalization.create(getActivity());
        ScreenNavigator dm = AndroidDisplayManager.getDisplayManager(getActivity());
        BaseScreen currentScreen = (BaseScreen) getActivity();
        dm.showError(currentScreen, ml.getString("open_video_play_getting_xcoded"));
        // Refresh the urls to know if the transcoding is still in progress
        itemLocation.refreshUrls();
        if(itemLocation.getLocation().isTranscoding()) {
            String message = ml.getString("open_video_play_xcoding");
            // Retry re-enters this method and refreshes again. Cancel only logs, and the fourth
            // callback does nothing.
            PlatformLocator.getDialogs().showThreeButtonDialog(currentScreen, "", message,
                    ml.getString("open_video_play_retry"), () -> {
                        Logger.debugWith("VideoSourceHolderFragment", () -> "RETRY selected");
                        checkTranscodingAndPlay(player, itemLocation);
                    },
                    ml.getString("open_video_play_after_download"), () -> {
                        Logger.debugWith("VideoSourceHolderFragment", () -> "DOWNLOAD & PLAY selected");
                        downloadAndPlay();
                    },
                    ml.getString("open_video_play_cancel"), () -> {
                        Logger.debugWith("VideoSourceHolderFragment", () -> "Cancelled");
                    },
                    () -> {
                    });
        } else {
            // If the transcoding is completed then start playback
            startPlayback(player, itemLocation);
        }
    }

    /**
     * Used when the status is "P". Unlike checkTranscodingAndPlay, it offers no retry, only
     * download-and-play or cancel.
     */
    private void showTranscodingDialog() {
        MessageResolver ml = AndroidLocalization.create(this.getActivity());
        ScreenNavigator dm = AndroidDisplayManager.getDisplayManager(this.getActivity());
        BaseScreen currentScreen = (BaseScreen) getActivity();
        dm.showError(currentScreen, ml.getString("open_video_play_getting_xcoded"));

        String title = "";
        String message = ml.getString("open_video_play_xcoding");
        String downloadCaption = ml.getString("open_video_play_after_download");
        String cancelCaption = ml.getString("open_video_play_cancel");

        PlatformLocator.getDialogs().showTwoButtonDialog(currentScreen, title, message,
                downloadCaption, ()-> {
                    Logger.debugWith("VideoSourceHolderFragment", () -> "DOWNLOAD & PLAY selected");
                    downloadAndPlay();
                }, cancelCaption, () -> {
                    Logger.debugWith("VideoSourceHolderFragment", () -> "Cancelled");
                });
    }

    /**
     * The message key is completed with the source's display name.
     */
    private void showUnplayableMessage() {
        ScreenNavigator dm = AndroidDisplayManager.getDisplayManager(getActivity());
        MessageResolver ml = AndroidLocalization.create(getActivity());
        dm.showError((BaseScreen) getActivity(), ml.getStringForSuffix("open_item_unplayable", getRefreshablePlugin().getName()));
    }

    // This method checks the transcoding status of this item and triggers the request for it if applies
    private void checkTranscodingStatus() {
        Logger.debugWith("VideoSourceHolderFragment", () -> "request transcoding");
        // Only uploaded items with a path are checked.
        Record r = MediaMetadataUtils.findItemByKey(getItemId(),
                getRefreshablePlugin().getTable());
        if (r != null && MediaMetadataUtils.isUploadedWithPath(r)) {
            // A key that is not a Long, or any lookup failure, is caught and logged, so view
            // creation continues.
            try {
                int pos = r.indexOf("guid");
                String guid = r.getStringValue(pos);
                TranscodingRelation relationManager = new TranscodingRelation();
                String status = relationManager.getStatus(guid);
                // A null or empty status does nothing. "R" matches in any case and enqueues
                // TriggerTranscodingWorker; any other status is only logged.
                if (status != null && !status.isEmpty()) {
                    Logger.debugWith("VideoSourceHolderFragment", () -> "Transcoding status for item id(" + r.getKey() + ") is: " + status);
                    if (status.toUpperCase(Locale.ROOT).equals("R")) {
                        // Trigger the process to request the transcoding of this video
                        TriggerTranscodingWorker.enqueue(getContext(), (Long) r.getKey(),
                                getRefreshablePlugin().getId());
                    }
                }
            } catch (Exception e) {
                Logger.errorWithCause("VideoSourceHolderFragment", () -> "Failed to trigger transcoding", e);
            }
        }
    }

    /**
     * Does nothing without a play button. Only the connected state shows the pause icon, and only
     * the player state hides the button behind the loader. A value of -1 changes only the icon.
     */
    private void updateCastState() {
        if (playButton != null) {
            int state = castController.getProgress();
            if (state == -1) {
                // Not able to check the cast state
                postUpdatePlayButton();
            } else if (state == castController.getConnectedState()) {
                postShowPauseButton();
                setPlayControlVisible(true);
            } else if (state == castController.getCastState()) {
                postUpdatePlayButton();
                setPlayControlVisible(true);
            } else if (state == castController.getMediaState()) {
                postUpdatePlayButton();
                setPlayControlVisible(true);

                // state is reused for the player position; if it equals the session state,
                // castState resets to idle.
                state = castController.getPlayerPosition();
                if (state != -1 && state == castController.getSessionState()) {
                    castState = stateIdle;
                }

            } else if (state == castController.getPlayerState()) {
                setPlayControlVisible(false);
            } else {
                postUpdatePlayButton();
                setPlayControlVisible(true);
            }

        }
    }

    /**
     * When the fragment is detached, the runnable is logged and dropped, so UI updates posted
     * after detaching are lost.
     */
    private void runOnUiThread(Runnable runnable) {
        final Activity activity = this.getActivity();
        if (activity == null) {
            Logger.debug("VideoSourceHolderFragment", "unable to find activity, not running runnable");
            return;
        }
        activity.runOnUiThread(runnable);
    }

    /**
     * Runs after every local play attempt, failed ones included. The item type is always "video",
     * and the cloud name comes from the item's origin.
     */
    private void logPlayEvent() {
        ItemLocation itemLocation = new ItemLocation(getArguments().getLong("item_id"), getRefreshablePlugin());
        String origin = MediaMetadataUtils.getOrigin(itemLocation.getMetadata());

        // Analytics event
        AnalyticsParams analyticsParams = new AnalyticsParams();
        analyticsParams.put(ExtraKey.ITEM, "video");
        analyticsParams.put(ExtraKey.CLOUD, EventExtras.helper.normalizeCloud(origin));
        AnalyticsManager.monitor.logEvent(Event.PLAY, analyticsParams);
    }
}
