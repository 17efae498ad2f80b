/*
 * Turns a label or a user's item selection into a playable story for the montage SDK, and imports
 * the video the player saves. Each request runs a background task that shows a progress dialog,
 * loads media items, validates them and then builds a normal or ad-hoc story. startPlayback
 * assembles the option map from app resources and creates the player through the shared host. The
 * most recently created player is kept so that later activity results reach it, and the completion
 * handler exports the first saved video. A separate static entry point imports a video delivered
 * by a share intent.
 */
package app.collage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import analytics.AnalyticsManager;

import app.dialog.DialogHelper;
import app.dialog.PlatformLocator;
import app.display.BaseScreen;
import app.display.ScreenNavigator;
import app.localization.MessageResolver;
import app.media.export.VideoExporter;
import app.media2.HybridMediaItemSource;
import app.media2.MediaItemFilter;
import app.media2.MediaItemSource;
import app.media2.RemoteMediaItemSource;
import app.media2.StoryFactory;
import app.mediaquery.LocalMediaQuery;
import app.mediaquery.RemoteMediaQuery;
import app.plugins.SyncSource;
import app.story.ActivityPlaybackHost;
import app.story.FragmentPlaybackHost;
import app.story.PlaybackHost;
import java.util.Optional;

import com.gallavio.analytics.constants.Event;
import com.gallavio.client.controller.ActivityEventHandler;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.FlashbackTitleBuilder;
import com.gallavio.client.source.FlashbackTitleMode;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.util.Logger;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.SdkOptionsUtil;
import com.altarel.realtimes.Story;
import com.altarel.realtimes.StoryPlayer;
import com.altarel.realtimes.StoryPlayerResponse;
import com.altarel.realtimes.StoryUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("all")
public class MontagePlayer implements ActivityEventHandler {

    private static final String MY_TAG = "MontagePlayer";

    /**
     * Wraps either an activity or a fragment; every context, activity and player lookup goes
     * through it, so both factory paths share the rest of the class.
     */
    private final PlaybackHost contextHolder;
    /**
     * Empty until the first startPlayback creates a player; each later playback replaces it, so
     * only the latest player receives forwarded activity results.
     */
    private Optional<StoryPlayer> player = Optional.empty();
    private MontagePlayer(Activity activity) {
        contextHolder = new ActivityPlaybackHost(activity);
    }

    private MontagePlayer(Fragment fragment) {
        contextHolder = new FragmentPlaybackHost(fragment);
    }


    /**
     * Returns whether creating a montage is supported.
     */
    public static boolean isSupported() {
        // Support is unconditional; no device or SDK check is made here.
        return true;
    }

    /**
     * Creates a montage player for the specified {@link Activity}.
     */
    public static ActivityEventHandler forActivity(Activity activity) {
        // Callers only see the handler interface, and the constructors are private, so these two
        // factories are the only way to get an instance.
        return new MontagePlayer(activity);
    }

    /**
     * Creates a montage player for the specified {@link Fragment}
     */
    public static ActivityEventHandler forFragment(Fragment fragment) {
        return new MontagePlayer(fragment);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.info(MY_TAG,  () -> requestResultMessage(requestCode, resultCode));
        // Before any playback the Optional is empty and the result is only logged; afterwards it
        // goes to the latest player.
        player.ifPresent((p) -> {
            forwardActivityResult(requestCode, resultCode, data, p);
        });
    }

    /**
     * Plays the {@link Story} for the specified {@code label}.
     */
    @Override
    public void onLabelChanged(Label label) {
        Logger.info(MY_TAG, () -> playingLabelMessage());
        // sanity check
        if (label == null) {
            // A null label is ignored silently: no task, dialog or message.
            return;
        }

        // perform task
        new LabelLoadTask(label).execute();
    }

    /**
     * Plays an ad-hoc {@link Story} for the specified list of items.
     */
    @Override
    public boolean onSelectionConfirmed(List<Long> ids, SyncSource syncSource) {
        Logger.info(MY_TAG, () -> playingAdHocItemsMessage());
        // sanity check
        if (ids.size() > 100) {
            Logger.info(MY_TAG, () -> tooManyItemsMessage());
            showTooManyItemsToast();
            return false;
        }
        if (ids.size() < 2) {
            Logger.info(MY_TAG, () -> tooFewItemsMessage());
            showTooFewItemsToast();
            return false;
        }

        // perform task
        new AdHocItemsTask(ids, syncSource).execute();

        // True only means the load task was started; loading, validation or playback can still
        // fail later with their own messages.
        return true;
    }


    // private methods

    private SyncSource getItemFilter() {
        // Each call asks the controller's task queue afresh; both loader factories call this for
        // every query they build.
        return Controller.getInstance().getTaskQueue().getSource(2048);
    }

    private File getCacheDirectory() {
        // The same cache directory serves both as the saved-videos directory and as the story
        // media directory in startPlayback.
        return contextHolder.getContext().getCacheDir();
    }

    /**
     * Static and independent of any player instance. Returns false when the intent carries no
     * story video or when anything is thrown, errors included, and true once the export has been
     * requested. The export is given no host.
     */
    public static boolean handleShareIntent(Intent receivedIntent) {
        Logger.info(MY_TAG, () -> handlingShareMessage());
        try {

            final MediaItem sharedMovie = StoryUtil.getSharedStoryVideo(receivedIntent);

            if (sharedMovie == null) {
                Logger.info(MY_TAG, () -> sharedMovieNullMessage());
                return false;
            }

            Logger.info(MY_TAG, () -> importingSharedMovieMessage());

            VideoExporter exporter = new VideoExporter();
            exporter.save(sharedMovie, Optional.empty());

            return true;
        } catch (Throwable e) {
            Logger.errorWithCause(MY_TAG, () -> shareErrorMessage(), e);
            return false;
        }
    }

    private static String handlingShareMessage() {
        return "Handling share Intent";
    }

    private static String sharedMovieNullMessage() {
        return "Resulting shared movie is null";
    }

    private static String importingSharedMovieMessage() {
        return "Importing shared movie";
    }

    private static String shareErrorMessage() {
        return "Error while handling share Intent";
    }

    private static String requestResultMessage(int requestCode, int resultCode) {
        return "onActivityResult with requestCode=" + requestCode + " resultCode=" + resultCode;
    }

    private static void forwardActivityResult(int requestCode, int resultCode, Intent data, StoryPlayer p) {
        p.onActivityResult(requestCode, resultCode, data);
    }

    private static String playingStoryMessage(Story story) {
        return "Playing Story: " + story;
    }

    private static String playFailedMessage() {
        return "Failed to play Story";
    }

    private static String playingLabelMessage() {
        return "Playing movie from Label";
    }

    private static String playingAdHocMessage() {
        return "Playing ad-hoc Story";
    }

    private static String playingAdHocItemsMessage() {
        return "Playing ad-hoc movie from items";
    }

    private static String tooManyItemsMessage() {
        return "Too many items selected";
    }

    private static String tooFewItemsMessage() {
        return "Too few items selected";
    }

    private static String playingNormalStoryMessage() {
        return "Playing normal Story";
    }

    private void startPlayback(Story story) {
        Logger.debugWith(MY_TAG, () -> playingStoryMessage(story));

        // Tracked before the player exists, so a play event is counted even when player creation
        // or playStory fails below.
        AnalyticsManager.monitor.trackEvent(Event.MONTAGE_PLAY);

        // Keys are the SDK's option names; the resource-driven helpers below add optional entries
        // only when their bundled assets resolve.
        final HashMap<String, Object> options = new HashMap<>();

        options.put("option_native_sharing", true);
        options.put("option_saved_videos_directory", getCacheDirectory());
        options.put("option_story_media_directory", getCacheDirectory());

        options.put("option_generate_thumbnail", true);
        options.put("option_exit_story_editor_after_save", true);
        options.put("option_show_toast_after_story_save", false);
        options.put("option_embed_thumbnail", true);

        putAudioOptions(options);
        putPostrollOptions(options);
        putWatermarkOptions(options);

        try {
            // If createStoryPlayer throws, the previous player is kept; if playStory throws, the
            // new player is already stored. Either failure is logged and shown as a generic play
            // error instead of being propagated.
            player = Optional.of(contextHolder.createStoryPlayer(new PlaybackHandler()));
            player.get().playStory(story, options, 1233);
        } catch (Exception e) {
            Logger.errorWithCause(MY_TAG, () -> playFailedMessage(), e);
            showPlayError();
        }
    }

    private void playAdHocStory(List<MediaItem> items, String title) {
        Logger.info(MY_TAG, () -> playingAdHocMessage());
        // The ad-hoc and normal paths differ only in which StoryFactory method builds the story;
        // both end in startPlayback.
        final Story story = StoryFactory.createAdHocStory(items, title);
        startPlayback(story);
    }

    /**
     * Label loading and ad-hoc loading use this combined local-plus-remote source; shared labels
     * use the remote-only source below.
     */
    private MediaItemSource createLocalLoader() {
        return new HybridMediaItemSource(new LocalMediaQuery(getItemFilter()),
                new RemoteMediaQuery(getItemFilter()));
    }

    private MediaItemSource createSharedLoader() {
        return new RemoteMediaItemSource(new RemoteMediaQuery(getItemFilter()));
    }

    private void playNormalStory(List<MediaItem> items, String title) {
        Logger.info(MY_TAG, () -> playingNormalStoryMessage());
        final Story story = StoryFactory.createStory(items, title);
        startPlayback(story);
    }

    private void putAudioOptions(HashMap<String, Object> options) {
        Context context = contextHolder.getContext();

        // Configure default soundtrack and cover images
        int nAssetId = 0;
        // getIdentifier returns 0 when no resource of that name and type exists, so each id stays
        // 0 unless the app bundles the resource.
        int nAssetName = context.getResources().getIdentifier("realtimes_default_soundtrack_asset", "string", context.getPackageName());
        if (nAssetName > 0) {
            nAssetId = nAssetName;
        }

        // The cover takes two lookups: a string resource holds a drawable name, which is then
        // resolved to a drawable id. A missing string or an unknown drawable name leaves the id at
        // 0.
        int nAssetDrawableName =
                context.getResources().getIdentifier("realtimes_default_soundtrack_cover_drawable", "string", context.getPackageName());
        int nAssetDrawableId = 0;
        if (nAssetDrawableName > 0) {
            String strAssetDrawable = context.getString(nAssetDrawableName);
            int nAssetDrawable = context.getResources().getIdentifier(strAssetDrawable, "drawable", context.getPackageName());
            if (nAssetDrawable > 0) {
                nAssetDrawableId = nAssetDrawable;
            }
        }

        int nAssetTitle = 0;
        int nAssetTitleName = context.getResources().getIdentifier("realtimes_default_soundtrack_title", "string", context.getPackageName());
        if (nAssetTitleName > 0) {
            nAssetTitle = nAssetTitleName;
        }

        int nAssetArtist = 0;
        int nAssetArtistName = context.getResources().getIdentifier("realtimes_default_soundtrack_artist", "string", context.getPackageName());
        if (nAssetArtistName > 0) {
            nAssetArtist = nAssetArtistName;
        }

        // All four must resolve or no default track is configured. For example, with the asset,
        // cover and title present but no artist string, nAssetArtist stays 0 and the option is
        // omitted.
        if (nAssetId > 0 && nAssetDrawableId > 0 && nAssetTitle > 0 && nAssetArtist > 0) {
            final String assetPath = context.getString(nAssetId);
            final String title = context.getString(nAssetTitle);
            final String artist = context.getString(nAssetArtist);
            final Object defaultAudioTrack = SdkOptionsUtil.defaultAudioConfiguration(assetPath, nAssetDrawableId,
                    title, artist);
            options.put("option_default_audio_track", defaultAudioTrack);
        }
    }

    private void putPostrollOptions(HashMap<String, Object> options) {
        Context context = contextHolder.getContext();

        // configure postroll video
        int nAssetPostroll = 0;
        int nPostrollAssetName = context.getResources().getIdentifier("realtimes_postroll_asset", "string", context.getPackageName());
        if (nPostrollAssetName > 0) {
            nAssetPostroll = nPostrollAssetName;
        }

        if (nAssetPostroll > 0) {
            // Enable the postroll video if there is one bundled with the app.
            options.put("option_enable_story_postroll_video", true);
            // The option carries the string resource's value, not its id.
            options.put("option_story_postroll_video_asset_name", context.getString(nAssetPostroll));
        }
    }

    // Configure watermark
    private void putWatermarkOptions(HashMap<String, Object> options) {
        Context context = contextHolder.getContext();

        int nAssetWatermark = 0;
        int nAssetWatermarkName = context.getResources().getIdentifier("realtimes_watermark_asset", "string", context.getPackageName());
        if (nAssetWatermarkName > 0) {
            nAssetWatermark = nAssetWatermarkName;
        }

        // Resolved in the same two steps as the soundtrack cover.
        int nAssetWatermarkDrawableName =
                context.getResources().getIdentifier("realtimes_watermark_drawable", "string", context.getPackageName());
        int nAssetWatermarkDrawable = 0;
        if (nAssetWatermarkDrawableName > 0) {
            String strAssetWatermarkDrawable = context.getString(nAssetWatermarkDrawableName);
            int nDrawable = context.getResources().getIdentifier(strAssetWatermarkDrawable, "drawable", context.getPackageName());
            if (nDrawable > 0) {
                nAssetWatermarkDrawable = nDrawable;
            }
        }

        // Both parts are required; the asset is passed as its string value while the drawable goes
        // in as a resource id.
        if (nAssetWatermark > 0 && nAssetWatermarkDrawable > 0) {
            options.put("option_encoded_watermark_asset_name", context.getString(nAssetWatermark));
            options.put("option_player_watermark_drawable_id", nAssetWatermarkDrawable);
        }
    }

    private void showPlayError() {
        ScreenNavigator notifier = Controller.getInstance().getConnectionProvider();
        MessageResolver strings = Controller.getInstance().getStorage();
        String message = strings.getString("montage_play_error");

        notifier.showMessage(message);
    }

    private void showTooFewItemsToast() {
        ScreenNavigator notifier = Controller.getInstance().getConnectionProvider();
        MessageResolver strings = Controller.getInstance().getStorage();
        // The quantity 2 is the same minimum checked in onSelectionConfirmed, so the plural text
        // agrees with the check.
        String message = strings.getQuantityString("ad_hoc_movie_too_few_items_selected_toast", 2);

        notifier.showMessage(message);
    }

    private void showTooManyItemsToast() {
        ScreenNavigator notifier = Controller.getInstance().getConnectionProvider();
        MessageResolver strings = Controller.getInstance().getStorage();
        // The quantity 100 is the same maximum checked in onSelectionConfirmed, so the plural text
        // agrees with the check.
        String message = strings.getQuantityString("ad_hoc_movie_too_many_items_selected_toast", 100);

        notifier.showMessage(message);
    }

    // Inner Classes

    private abstract class BaseTask extends AsyncTask<Void, Integer, List<MediaItem>> {

        /**
         * Both collaborators are read from the controller when the task object is constructed, on
         * the calling thread.
         */
        protected final MessageResolver strings = Controller.getInstance().getStorage();
        protected final ScreenNavigator notifier = Controller.getInstance().getConnectionProvider();

        /**
         * Created in onPreExecute and dismissed in onPostExecute, so it is set whenever the task
         * runs in AsyncTask's normal order.
         */
        private DialogHelper.DialogHandle progressDialog;

        protected abstract void onItemsLoaded(List<MediaItem> items);

        protected abstract boolean validateItems(List<MediaItem> items);


        /**
         * Runs on the main thread after loading. The dialog is dismissed first so it closes on
         * every outcome, and playback starts only if the subclass validation passes.
         */
        @Override
        protected void onPostExecute(List<MediaItem> mediaItems) {
            progressDialog.dismiss();

            if (validateItems(mediaItems)) {
                onItemsLoaded(mediaItems);
            }
        }

        /**
         * Returns false whenever any item is invalid, so onPostExecute does not play; playback can
         * then only come from the dialog's positive choice via retainValid. With at least 2 valid
         * items left a choice dialog appears, otherwise a toast. For example, 5 items with 3
         * invalid leave 2 and show the dialog, while 4 invalid leave 1 and show the toast.
         */
        protected boolean checkInvalidItems(List<MediaItem> items) {
            List<MediaItem> invalidItems = MediaItemFilter.filterInvalidItems(items);
            if (!invalidItems.isEmpty()) {

                if ((items.size() - invalidItems.size()) >= 2) {
                    // The host activity must be a BaseScreen for this cast to succeed.
                    PlatformLocator.getDialogs().showTwoButtonDialog(
                            (BaseScreen) contextHolder.getActivity(),
                            strings.getString("movie_invalid_items_dialog_title"),
                            strings.getString("movie_invalid_items_dialog_message"),
                            strings.getString("movie_invalid_items_dialog_positive_choice"),
                            () -> retainValid(items, invalidItems),
                            strings.getString("movie_invalid_items_dialog_negative_choice"),
                            () -> noop()
                    );
                } else {
                    notifier.showMessage(strings.getString("movie_invalid_items_toast_message"));
                }
                return false;
            }

            return true;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground; the dialog handle must exist before
            // onPostExecute dismisses it.
            final DialogHelper helper = PlatformLocator.getDialogs();
            final DialogHelper.DialogOptions options = new DialogHelper.DialogOptions();

            options.message = strings.getString("get_content_preparing_message");
            options.timeoutMillis = 500;
            progressDialog = helper.createDialog(contextHolder.getContext(), options);
        }

        /**
         * Works on a copy so the loaded list is left unchanged; removeAll drops every element
         * equal to one in the invalid list.
         */
        private void retainValid(List<MediaItem> items, List<MediaItem> invalid) {
            List<MediaItem> copy = new ArrayList<>(items);
            copy.removeAll(invalid);
            onItemsLoaded(copy);
        }

        /**
         * Used for the negative choice, which closes the dialog without playing.
         */
        private static void noop() {
            // nothing
        }
    }

    /**
     * Passed to each player created in startPlayback and called when that playback ends.
     */
    private class PlaybackHandler implements StoryPlayer.PlaybackCompletionHandler {


        @Override
        public void onPlaybackCompleted(Story playedStory, boolean bForcedCompletion, StoryPlayerResponse storyPlayerResponse, Exception
                exception) {
            // This is logging only: an exception does not stop the response checks below, so a
            // video saved before the failure is still imported.
            if (exception != null) {
                Logger.errorWithCause(MY_TAG,  () -> exceptionMessage(), exception);
            } else {
                Logger.info(MY_TAG, () -> completedMessage(bForcedCompletion));
            }

            // Check if the story player returned a valid list of saved videos.

            if (storyPlayerResponse == null || storyPlayerResponse.getSavedStoryVideoItems() == null) {
                Logger.errorWith(MY_TAG, () -> nullResponseMessage());
                return;
            }

            List<MediaItem> movies = storyPlayerResponse.getSavedStoryVideoItems();
            if (movies.isEmpty()) {
                Logger.errorWith(MY_TAG, () -> noSavedStoryMessage());
                return;
            }

            // import the resulting movie
            MediaItem movie = movies.get(0);
            // Only the first saved video is exported; any further ones in the list are ignored.
            Logger.info(MY_TAG, () -> importingMessage(movie));

            VideoExporter exporter = new VideoExporter();
            // Unlike the share-intent path, this export is given the player's host.
            exporter.save(movie, Optional.of(getContextHolder(MontagePlayer.this)));
        }

        private static String exceptionMessage() {
            return "Playback completed with Exception";
        }

        private static String completedMessage(boolean bForcedCompletion) {
            return "Playback completed b=" + bForcedCompletion;
        }

        private static String importingMessage(MediaItem movie) {
            return "Importing media item: " + movie;
        }

        private static String noSavedStoryMessage() {
            return "Story player response doesn't contain any saved Story";
        }

        private static String nullResponseMessage() {
            return "Story player response is null or doesn't contain any saved Story";
        }

    }

    /**
     * Static accessor that the inner handler uses to reach the outer instance's host.
     */
    private static PlaybackHost getContextHolder(MontagePlayer montagePlayer) {
        return montagePlayer.contextHolder;
    }

    /**
     * Plays a normal story titled after the label.
     */
    private class LabelLoadTask extends BaseTask {

        final Label label;

        public LabelLoadTask(Label label) {
            this.label = label;
        }

        @Override
        protected List<MediaItem> doInBackground(Void... params) {
            // Shared labels load from the remote-only source; every other origin, including a null
            // one, uses the hybrid source.
            if (Labels.Origin.SHARED.toString().equals(label.getOrigin())) {
                return getSharedItemLoader(MontagePlayer.this).getMediaItemsByLabel(label);
            }

            return getLocalItemLoader(MontagePlayer.this).getMediaItemsByLabel(label);
        }

        @Override
        protected void onItemsLoaded(List<MediaItem> items) {
            forwardNormalPlay(MontagePlayer.this, items, buildTitle(label));
        }

        @Override
        protected boolean validateItems(List<MediaItem> items) {
            // An empty result shows the generic preparing-failed message instead of going through
            // the invalid-items handling.
            if (items == null || items.isEmpty()) {
                Logger.errorWith(MY_TAG, () -> emptyItemsMessage());
                notifier.showMessage(strings.getString("get_content_preparing_failed_message"));
                return false;
            }

            return super.checkInvalidItems(items);
        }

        private String buildTitle(Label label) {
            String result = null;

            // Flashback labels get a generated title in years-ago form, built against the current
            // clock; all other labels use their own name.
            if ("flashback".equals(label.getOrigin())) {
                FlashbackTitleBuilder builder = new FlashbackTitleBuilder(strings, () -> System.currentTimeMillis());
                result = builder.buildTitleWithMode(label, FlashbackTitleMode.NYearsAgo);
            } else {
                result = label.getName();
            }

            return result;
        }

        private static String emptyItemsMessage() {
            return "Validate items called with null or empty items list";
        }

    }


    private static MediaItemSource getSharedItemLoader(MontagePlayer montagePlayer) {
        return montagePlayer.createSharedLoader();
    }

    private static MediaItemSource getLocalItemLoader(MontagePlayer montagePlayer) {
        return montagePlayer.createLocalLoader();
    }

    private static void forwardAdHocPlay(MontagePlayer montagePlayer, List<MediaItem> list, String title) {
        montagePlayer.playAdHocStory(list, title);
    }

    private static void forwardNormalPlay(MontagePlayer montagePlayer, List<MediaItem> list, String title) {
        montagePlayer.playNormalStory(list, title);
    }


    /**
     * Plays an ad-hoc story from explicitly selected ids under the default ad-hoc title.
     */
    private class AdHocItemsTask extends BaseTask {

        final List<Long> selectedIds;
        final SyncSource filter;

        public AdHocItemsTask(List<Long> selectedIds, SyncSource filter) {
            this.selectedIds = selectedIds;
            this.filter = filter;
        }

        @Override
        protected List<MediaItem> doInBackground(Void... params) {
            // The passed filter narrows the id query, while the source itself is built with the
            // task queue's filter from getItemFilter.
            return getLocalItemLoader(MontagePlayer.this).getMediaItemsByIds(selectedIds, filter);
        }

        @Override
        protected void onItemsLoaded(List<MediaItem> items) {
            forwardAdHocPlay(MontagePlayer.this, items, strings.getString("ad_hoc_movie_title_default"));
        }

        @Override
        protected boolean validateItems(List<MediaItem> items) {
            // Every selected id must resolve. For example, 5 ids returning 4 items fails and is
            // reported as items still uploading; only an exact count goes on to the invalid-item
            // check.
            if (items == null || items.size() != selectedIds.size()) {
                Logger.errorWith(MY_TAG, () -> mismatchMessage());
                String errorMessage =
                        strings.getString("common_the_items_you_selected_are_still_uploading_try_again_later");
                notifier.showMessage(errorMessage);
                return false;
            }

            return super.checkInvalidItems(items);
        }

        private static String mismatchMessage() {
            return "Validate items called with null or not matching items list";
        }


    }

}
