package com.altarel.IMP.activity.gallery;

import android.app.Activity;
import android.graphics.Point;
import android.os.AsyncTask;
import android.view.Choreographer;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.WindowManager;
import app.media4.DeviceManager;
import app.media4.DisplayUtils;
import app.media4.ExternalTracks;
import app.media4.FrameSaveListener;
import app.media4.MediaErrorListener;
import app.media4.NetworkMonitor;
import app.media4.NotificationHandler;
import app.media4.PlaybackListener;
import app.media4.PrepareListener;
import media.PreferenceStore;
import app.media4.SeekCompletionListener;
import app.media4.SortDescriptor;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyQuery;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.RealTimesMediaItems;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.ui.application.ApplicationState;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.realtimes.StoryPlayer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class StoryEditor implements SurfaceHolder.Callback, Choreographer.FrameCallback, PrepareListener, SeekCompletionListener, PlaybackListener,
        MediaErrorListener, RealTimesGroup.ProgressHandler, FrameSaveListener, RealTimesSurfaceView.SurfaceViewOnDoubleTapListener, NotificationHandler,
        CoachMarkPopover.CompletionHandler, MediaActionViewController.Delegate,
        NavigationBarVisibilityController.NavigationBarVisibilityChangeListener, WindowInsetsChangeListener {
    private final ArrayList<MediaItem> mAvailableTracks = new ArrayList<>();
    /**
     * Each selection map is keyed by global persistent ID and filled by
     * AudioTrackPreparerAsyncTask.
     */
    private final HashMap<String, MediaItem> mSelectedLocalTracks = new HashMap<>();
    private final HashMap<String, MediaItem> mSelectedFeaturedTracks = new HashMap<>();
    private final HashMap<String, MediaItem> mSelectedNarrationTracks = new HashMap<>();
    private final HashMap<String, MediaItem> mSelectedBundledTracks = new HashMap<>();
    private final HashMap<String, MediaItem> mSelectedAudioFromVideoTracks = new HashMap<>();
    private final HashMap<String, MediaItem> mSelectedExternalTracks = new HashMap<>();
    private Activity mActivity;
    private boolean mIsPageDestroyed;
    private StoryPlayer.StoryWatermarkPosition mWatermarkPosition;
    private ViewGroup mWatermarkOverlay;
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    // --------------------------------------------------------------------------------------------
    // Gestures
    // ---------------------------------------------------------------------------------------------

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Returning true from onDown lets the detector receive the rest of the gesture, which the
         * tap callbacks depend on.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            handleDoubleTap(event);
            return true;
        }

        /**
         * This fires only after the double-tap timeout passes, so a double tap never also triggers
         * handleSingleTap.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            handleSingleTap();
            return true;
        }

    }

    private final class ValidateSelectedAudioTrackAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private String mAudioAssetGpid;

        ValidateSelectedAudioTrackAsyncTask(String aGpid) {
            mAudioAssetGpid = aGpid;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            try {
                // check whether this is really within external tracks
                ExternalTracks externalTracks = ExternalTracks.INSTANCE;
                // For GPIDs that ExternalTracks recognizes, its answer is final and the library is
                // not consulted.
                if (externalTracks.isExternalGpid(mAudioAssetGpid)) {
                    return externalTracks.hasTrack(mAudioAssetGpid);
                }

                // specially handling theme ext songs
                if (mAudioAssetGpid.startsWith("ext")) { // theme based external, ones within theme group
                    MediaItemGroup group = getBoundMediaEntity();
                    if (group == null) {
                        return false;
                    }
                    for (MediaItem item : group.getItems()) {
                        if (item.isVideo() && item.getGlobalPersistentID().equals(mAudioAssetGpid)) {
                            return true;
                        }
                    }
                }

                MediaEntity entity = null;
                // make sure we still have track for it
                List<? extends MediaEntity> list = MediaLibrary.getInstance().queryEntitiesQuietly(MediaPropertyQuery.forGlobalPersistentId(mAudioAssetGpid));

                if ((list != null) && (list.size() > 0)) {
                    entity = list.get(0);
                }

                // A video entity is accepted whether or not it appears in the stored selection
                // lists.
                if ((entity != null) && entity.isVideo()) {
                    return true;
                }
                // selected tracks lists
                List<String> bundledTracksGpids = PreferenceStore.getStringList("selected_bundled_tracks_gpids");
                List<String> featuredTracksGpids = PreferenceStore.getStringList("selected_featured_tracks_gpids");
                List<String> localTracksGpids = PreferenceStore.getStringList("selected_local_tracks_gpids");


                // The track is gone from the library, so its GPID is removed from each stored
                // selection list and saved back. Lists that don't hold it are not rewritten.
                if (entity == null) { // track is not available anymore, unselect it from any set

                    if ((bundledTracksGpids != null) && bundledTracksGpids.contains(mAudioAssetGpid)) {
                        bundledTracksGpids.remove(mAudioAssetGpid);
                        PreferenceStore.putStringList("selected_bundled_tracks_gpids", bundledTracksGpids);
                    }

                    if ((featuredTracksGpids != null) && featuredTracksGpids.contains(mAudioAssetGpid)) {
                        featuredTracksGpids.remove(mAudioAssetGpid);
                        PreferenceStore.putStringList("selected_featured_tracks_gpids", featuredTracksGpids);
                    }

                    if ((localTracksGpids != null) && localTracksGpids.contains(mAudioAssetGpid)) {
                        localTracksGpids.remove(mAudioAssetGpid);
                        PreferenceStore.putStringList("selected_local_tracks_gpids", localTracksGpids);
                    }

                    return false;

                } else if ((bundledTracksGpids != null) && !bundledTracksGpids.contains(mAudioAssetGpid)
                        && (featuredTracksGpids != null) && !featuredTracksGpids.contains(mAudioAssetGpid)
                        && (localTracksGpids != null) && !localTracksGpids.contains(mAudioAssetGpid)) {
                    return false;
                } else {
                    return true;
                }
            } catch (Exception e) { // any error falls back to the default audio
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On rejection, narration is cleared only when its file is missing. Otherwise the
            // audio-from-video choice is cleared, or the theme falls back to default audio. The
            // theme is then saved and the engine reset.
            if (!result) {

                try {

                    Theme theme = getTheme();

                    if ((mAudioAssetGpid != null) && (mAudioAssetGpid.equals(theme.getVoiceNarrationGpid()))) {
                        if (!RealTimesMediaItems.hasNarrationFile(mAudioAssetGpid)) {
                            theme.clearVoiceNarration();
                        }
                    } else if ((mAudioAssetGpid != null) && (mAudioAssetGpid.equals(theme.getAudioFromVideoGpid()))) {
                        theme.clearAudioFromVideo();
                    } else {
                        Theme.initDefaultAudio(theme);
                    }

                    saveThemeSettings();

                    resetEngineForCleanStart(true);

                } catch (Exception e) {
                    // this normally should not happen, but just in case
                }
            }

            // Composition initialization runs whether or not the audio was rejected.
            startCompositionInitialization();
        }
    }

    // --------------------------------------------------------------------------------------------
    // Tracks (audio) selection
    // ---------------------------------------------------------------------------------------------

    private class AudioTrackPreparerAsyncTask extends AsyncTask<RealTimesGroup, Void, Boolean> {
        private final HashSet<String> mGpids = new HashSet<>();

        private final ArrayList<MediaItem> mAvailableTracks;

        private final HashMap<String, MediaItem> mSelectedLocalTracks;
        private final HashMap<String, MediaItem> mSelectedFeaturedTracks;
        private final HashMap<String, MediaItem> mSelectedNarrationTracks;
        private final HashMap<String, MediaItem> mSelectedBundledTracks;
        private final HashMap<String, MediaItem> mSelectedAudioFromVideoTracks;
        private final HashMap<String, MediaItem> mSelectedExternalTracks;

        /**
         * The collections are kept by reference and filled on the background thread. Read them
         * only after onTracksAvailable.
         */
        AudioTrackPreparerAsyncTask(ArrayList<MediaItem> availableTracks,
                                    HashMap<String, MediaItem> selectedLocalTracks,
                                    HashMap<String, MediaItem> selectedFeaturedTracks,
                                    HashMap<String, MediaItem> selectedNarrationTracks,
                                    HashMap<String, MediaItem> selectedBundledTracks,
                                    HashMap<String, MediaItem> selectedAudioFromVideoTracks,
                                    HashMap<String, MediaItem> selectedExternalTracks) {
            mAvailableTracks = availableTracks;
            mSelectedLocalTracks = selectedLocalTracks;
            mSelectedFeaturedTracks = selectedFeaturedTracks;
            mSelectedNarrationTracks = selectedNarrationTracks;
            mSelectedBundledTracks = selectedBundledTracks;
            mSelectedAudioFromVideoTracks = selectedAudioFromVideoTracks;
            mSelectedExternalTracks = selectedExternalTracks;
        }

        private boolean addTrackIfNeeded(MediaItem track, int index) {

            if (track == null) {
                return false;
            }

            String gpid = track.getGlobalPersistentID();

            // mGpids is per task, so the first source to offer a GPID wins. Later duplicates are
            // ignored, and tracks already in mAvailableTracks before this task are not checked.
            if (mGpids.add(gpid)) {
                // An index of -1 appends; any other index inserts at that position and shifts the
                // rest down.
                if (index == -1) {
                    mAvailableTracks.add(track);
                } else {
                    mAvailableTracks.add(index, track);
                }
                return true;
            }

            return false;
        }

        @Override
        protected Boolean doInBackground(RealTimesGroup... params) {
            final RealTimesGroup group = params[0];

            // A cancelled task or a null group returns FALSE, so onPostExecute does nothing.
            if (isCancelled() || (group == null)) {
                return Boolean.FALSE;
            }

            // Each source sits in its own try, so a failure in one (including a missing stored
            // list) skips only that source.
            try {
                // external tracks

                for (MediaItem track : ExternalTracks.INSTANCE.getAllMediaItems()) {
                    if (addTrackIfNeeded(track, -1)) {
                        mSelectedExternalTracks.put(track.getGlobalPersistentID(), track);
                    }
                }
            } catch (Exception e) {
                // no-op
            }

            try {
                // featured tracks

                final List<String> selectedFeaturedTracksGpids = PreferenceStore.getStringList("selected_featured_tracks_gpids");
                if (!selectedFeaturedTracksGpids.isEmpty()) {
                    final SortDescriptor sortDescriptor = new SortDescriptor(MediaEntity.PROPERTY_TITLE, true);

                    // only from the thumb server device
                    final List<String> deviceIdsList = new ArrayList<>();
                    // Only items on the thumb server device are matched.
                    deviceIdsList.add(DeviceManager.getInstance().getThumbServerDevice().getDeviceId());

                    MediaPropertyQuery mediaQuery = MediaPropertyQuery.forGlobalAndDeviceLists(selectedFeaturedTracksGpids, deviceIdsList, sortDescriptor);

                    List<MediaItem> itemsList = MediaLibrary.getInstance().queryEntitiesQuietly(mediaQuery);
                    for (MediaItem track : itemsList) {
                        if (addTrackIfNeeded(track, -1)) {
                            mSelectedFeaturedTracks.put(track.getGlobalPersistentID(), track);
                        }
                    }
                }
            } catch (Exception e) {
                // no-op
            }

            try {
                // local tracks

                final List<String> selectedLocalTracksGpids = PreferenceStore.getStringList("selected_local_tracks_gpids");
                if (!selectedLocalTracksGpids.isEmpty()) {

                    final SortDescriptor sortDescriptor = new SortDescriptor(MediaEntity.PROPERTY_TITLE, true);
                    // devices matching the local audio flag mask
                    final MediaPropertyQuery mediaQuery = MediaPropertyQuery.forGlobalAndDeviceLists(
                            selectedLocalTracksGpids,
                            DeviceManager.getInstance().getDeviceKeysByFlags(33795),
                            sortDescriptor);

                    List<MediaItem> itemsList = MediaLibrary.getInstance().queryEntitiesQuietly(mediaQuery);
                    for (MediaItem track : itemsList) {
                        if (addTrackIfNeeded(track, -1)) {
                            mSelectedLocalTracks.put(track.getGlobalPersistentID(), track);
                        }
                    }
                }
            } catch (Exception e) {
                // no-op
            }

            // request external audio

            requestExternalAudio();

            // sort

            Collections.sort(mAvailableTracks,
                    new Comparator<MediaItem>() {
                        @Override
                        public int compare(MediaItem lhs, MediaItem rhs) {
                            // Null titles sort as empty strings, and comparison ignores case.
                            // Collections.sort is stable, so equal titles keep their insertion
                            // order.
                            String lhsTitle = lhs.getTitle();
                            if (lhsTitle == null) {
                                lhsTitle = "";
                            }

                            String rhsTitle = rhs.getTitle();
                            if (rhsTitle == null) {
                                rhsTitle = "";
                            }

                            return lhsTitle.compareToIgnoreCase(rhsTitle);
                        }
                    });

            // narration

            MediaItem item = RealTimesMediaItems.getNarrationItemForGroup(group);
            // Narration, audio-from-video and bundled tracks are inserted at index 0 after the
            // sort, so they stay above the alphabetical list in reverse order of insertion:
            // bundled items end up first (in reverse order of getFeaturedItems), then the video
            // item, then narration.
            if (addTrackIfNeeded(item, 0)) {
                mSelectedNarrationTracks.put(item.getGlobalPersistentID(), item);
            }

            // audio from video item

            item = RealTimesMediaItems.getVideoItemForGroup(group);
            if (addTrackIfNeeded(item, 0)) {
                mSelectedAudioFromVideoTracks.put(item.getGlobalPersistentID(), item);
            }

            // bundled

            List<MediaItem> featuredItems = RealTimesMediaItems.getFeaturedItems();
            for (MediaItem featuredItem : featuredItems) {
                // Bundled tracks go into the bundled map even when their GPID was already added
                // from another source, unlike every other source, which is recorded only when
                // addTrackIfNeeded accepts it.
                mSelectedBundledTracks.put(featuredItem.getGlobalPersistentID(), featuredItem);
                addTrackIfNeeded(featuredItem, 0);
            }

            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // onTracksAvailable is called only when the group was processed.
            if (success) {
                onTracksAvailable();
            }
        }
    }

    private final class CompositionAvailabilityValidatorAsyncTask extends AsyncTask<RealTimesGroup, Void, Boolean> {

        CompositionAvailabilityValidatorAsyncTask() {
        }

        @Override
        protected Boolean doInBackground(RealTimesGroup... args) {
            RealTimesGroup group = args[0];
            // Either a live connection or an offline-playable group allows resolving the
            // composition. Otherwise an alert is shown.
            return (NetworkMonitor.getInstance().isConnected4() || group.isPlayableInOfflineMode());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                requestResolvePlayableComposition();
            } else {
                showNotConnectedAlertForCompositionPrepare();
            }
        }
    }

    private class UpdateWatermarkPositionRunnable implements Runnable {
        private int mWidthOffset;
        private int mHeightOffset;
        private int mNavBarVerticalOffset;
        private int mNavBarHorizontalOffset;
        private boolean mHasNavBar;
        private Point mDisplayPosition;

        /**
         * mActivity and mWatermarkOverlay must be non-null when this runs, because initDisplay
         * dereferences both without a check.
         */
        UpdateWatermarkPositionRunnable() {
            mHasNavBar = DisplayUtils.hasNavigationBar(mActivity);

            initDisplay(false);
        }

        private void updatePosition() {

            if ((mWatermarkOverlay == null) || (mActivity == null)) {
                return;
            }

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mWatermarkOverlay.getLayoutParams();

            int x = 0;
            int y = 0;
            if (mWatermarkPosition == StoryPlayer.StoryWatermarkPosition.TOP_LEFT) {
                x = 0;
                // The surface is centred vertically, so this is the top of the surface. For
                // example, a display height of 1920 with a surface height of 1080 gives (1920 -
                // 1080) / 2 = 420.
                y = (mDisplayPosition.y - mSurfaceHeight) / 2;
            } else if (mWatermarkPosition == StoryPlayer.StoryWatermarkPosition.TOP_RIGHT) {
                x = mDisplayPosition.x - mWidthOffset - mNavBarHorizontalOffset;
                y = (mDisplayPosition.y - mSurfaceHeight) / 2;
            } else if (mWatermarkPosition == StoryPlayer.StoryWatermarkPosition.BOTTOM_CENTER) {
                x = (mDisplayPosition.x - mWidthOffset) / 2;
                // Bottom of the centred surface minus the overlay height. For example, 1920 - 420
                // - 60 = 1440 for a 60-pixel overlay.
                y = mDisplayPosition.y - ((mDisplayPosition.y - mSurfaceHeight) / 2) - mHeightOffset;
            } else {
                x = 0; // default to bottom left
                y = mDisplayPosition.y - ((mDisplayPosition.y - mSurfaceHeight) / 2) - mHeightOffset - mNavBarVerticalOffset;

                // Any position other than BOTTOM_LEFT, including null, lands at bottom right.
                if (mWatermarkPosition != StoryPlayer.StoryWatermarkPosition.BOTTOM_LEFT) { // in any other case default to bottom right
                    x = mDisplayPosition.x - mWidthOffset - mNavBarHorizontalOffset;
                }
            }

            // Only the left and top margins are replaced; the right and bottom margins are kept.
            params.setMargins(x, y, params.rightMargin, params.bottomMargin);
            mWatermarkOverlay.setLayoutParams(params);
        }

        void initDisplay(boolean updateNow) {
            WindowManager wm = mActivity.getWindowManager();
            Display display = wm.getDefaultDisplay();

            mDisplayPosition = new Point();
            // getRealSize reports the full display, including areas taken by system decorations.
            display.getRealSize(mDisplayPosition);

            // The overlay size is read once here, so it is 0 until the overlay has been laid out.
            // Call initDisplay again after layout or rotation.
            mWidthOffset = mWatermarkOverlay.getWidth();
            mHeightOffset = mWatermarkOverlay.getHeight();

            if (mHasNavBar) {
                Point navBarSize = DisplayUtils.getNavigationBarSize(mActivity);

                // do not account for nav bar now
                if (navBarSize.x > navBarSize.y) { // nav bar is on the bottom
                    mNavBarVerticalOffset = 0;
                    mNavBarHorizontalOffset = 0;
                } else { // nav bar is on the side
                    mNavBarVerticalOffset = 0;
                    mNavBarHorizontalOffset = 0;
                }
            }

            if (updateNow) {
                updatePosition();
            }
        }

        @Override
        public void run() {
            updatePosition();
        }

        /**
         * This writes the editor's own surface fields, which updatePosition reads for every
         * position.
         */
        void setSurfacePosition(int w, int h) {
            mSurfaceWidth = w;
            mSurfaceHeight = h;
        }
    }

    // --------------------------------------------------------------------------------------------
    // helper types
    // --------------------------------------------------------------------------------------------

    public interface ConfigStylePrepareCallback {
        void onStylePrepared();
    }

    private abstract class SafeRunnable implements Runnable {
        @Override
        public final void run() {
            // The work is skipped once the page or the application is finished or destroyed.
            // Subclasses put their work in safeRun so it never runs in that state.
            if (mIsPageDestroyed || ApplicationState.getInstance().isFinishedOrDestroyed()) {
                return;
            }
            safeRun();
        }

        abstract void safeRun();
    }

}
