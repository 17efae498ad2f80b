package com.altarel.realtimes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.altarel.IMP.ui.application.StoryEditorActivity;
import com.altarel.realtimes.sdksupport.StoryProxy;
import com.altarel.realtimes.sdksupport.ThemeProxy;
import com.altarel.util.IMPUtil;

import app.media4.ErrorMessages;
import app.media4.RtLog2;
import app.media4.StoryOptions;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * StoryPlayer class exposes capabilities to play the video generated using the
 * StoryBuilder. It also allows customization of certain elements in the video.
 */
public class StoryPlayer {

    /**
     * Keys used in the options map to enable/disable particular settings
     */

    /**
     * Subscriber and content provider info.
     */
    public static final String OPTION_SUBSCRIBER_ID = "option_subscriber_id";
    public static final String OPTION_SUBSCRIBER_EMAIL = "option_subscriber_email";
    public static final String OPTION_ACCOUNT_PERSISTENT_ID = "option_account_persistent_id";

    /**
     * Specifies video start mode (automatic or manual).
     */
    public static final String OPTION_STORY_AUTO_PLAY_MODE = "option_story_auto_play_mode";

    /**
     * Specifies directory used by story player for saving generated videos.
     * If this option is not present default directory is used for storing generated video.
     */
    public static final String OPTION_SAVED_VIDEOS_DIRECTORY = "option_saved_videos_directory";

    /**
     * Specifies directory used by story player for story media.
     * If this option is not present default directory is used for story media.
     */
    public static final String OPTION_STORY_MEDIA_DIRECTORY = "option_story_media_directory";

    /**
     * Specifies filename for the generated video shared to other applications.
     */
    public static final String OPTION_SHARED_STORY_FILENAME_REALTIMES = "option_shared_story_filename_realtimes";

    /**
     * Specifies default audio track to be used during playback.
     */
    public static final String OPTION_DEFAULT_AUDIO_TRACK = "option_default_audio_track";

    /**
     * Specifies watermark layout visible during story playback.
     */
    public static final String OPTION_STORY_WATERMARK_LAYOUT_ID = "option_player_watermark_layout_id";

    /**
     * Specifies watermark drawable visible during story playback. Use the
     * {@link #OPTION_STORY_WATERMARK_POSITION} to position it.
     */
    public static final String OPTION_STORY_WATERMARK_DRAWABLE_ID = "option_player_watermark_drawable_id";

    /**
     * Specifies the position of the
     * {@link #OPTION_STORY_WATERMARK_DRAWABLE_ID}
     */
    public static final String OPTION_STORY_WATERMARK_POSITION = "option_player_watermark_position";

    /**
     * Specifies watermark asset name that gets embedded into story video during video encoding.
     */
    public static final String OPTION_STORY_ENCODE_WATERMARK_ASSET_NAME = "option_encoded_watermark_asset_name";

    /**
     * Specifies postroll video asset name that will be appended to saved video.
     */
    public static final String OPTION_STORY_POSTROLL_VIDEO_ASSET_NAME = "option_story_postroll_video_asset_name";

    /**
     * Specifies if postroll video should be added at the end of video.
     */
    public static final String OPTION_ENABLE_STORY_POSTROLL_VIDEO = "option_enable_story_postroll_video";

    /**
     * Specifies if thumbnail should be generated for a video story.
     */
    public static final String OPTION_GENERATE_THUMBNAIL_FOR_VIDEO = "option_generate_thumbnail";

    /**
     * Specifies if the story video should have the thumbnail embedded.
     */
    public static final String OPTION_STORY_EMBED_THUMBNAIL_IN_VIDEO = "option_embed_thumbnail";


    public static final String OPTION_CUSTOM_ACTION_ENABLED = "option_custom_action_enabled";

    /**
     * Specifies Save button text resource id that will be visible on Save button in Story Editor.
     */
    public static final String OPTION_EDITOR_SAVE_BUTTON_TEXT_ID = "option_editor_save_button_text_id";

    /**
     * The only option passed on as a Parcelable; every other option value must be Serializable
     * (see buildPlayerIntent).
     */
    public static final String OPTION_RETURN_INTENT = "option_return_intent";

    /**
     * Specifies if video should be shared to other applications after user saves video story from StoryEditor screen.
     */
    public static final String OPTION_NATIVE_SHARING = "option_native_sharing";

    /**
     * Specifies if a message should be displayed after a video story is saved.
     */
    public static final String OPTION_SHOW_TOAST_AFTER_STORY_SAVE = "option_show_toast_after_story_save";

    /**
     * Specifies if story editor should be exited after video is saved.
     */
    public static final String OPTION_EXIT_STORY_EDITOR_AFTER_SAVE = "option_exit_story_editor_after_save";

    /**
     * Enables sticker groups for collages
     */
    public static final String OPTION_COLLAGE_STICKER_GROUPS = "option_collage_sticker_groups";

    /**
     * set of mandatory options
     */
    public static final String[] MANDATORY_OPTIONS = {
    };


    /**
     * intent action specifying to edit scenes
     */
    public final static String STORY_EDIT_SCENES_INTENT_ACTION = "com.altarel.sdk.STORY_EDIT_SCENES_INTENT_ACTION";

    /**
     * result of editing scenes
     */
    public final static String STORY_EDIT_SCENES_INTENT_ACTION_RESULT = "com.altarel.sdk.story_edit_scenes_action_result";

    public static final String EXTRAS_KEY_EDITED_STORY = "extras_key_edited_story";


    /**
     * Context Activity or Fragment based
     */
    private Context context;

    /**
     * Fragment associated with StoryPlayer. Set only when the player was constructed from a fragment.
     */
    private Fragment fragment = null;

    /**
     * Whether a story is currently playing.
     */
    private boolean playing;

    /**
     * Must be set before playStory. It is cleared after each handled result, so one instance
     * serves a single playback.
     */
    private PlaybackCompletionHandler completionHandler;
    /**
     * Matched against the result's request code; reset to 0 after handling.
     */
    private int requestCode;
    /**
     * Story handed to the completion handler; applyPlayerResult may replace or update it from the
     * player's returned story.
     */
    private Story currentStory;


    /**
     * Placement values for OPTION_STORY_WATERMARK_POSITION.
     */
    public enum StoryWatermarkPosition {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
        BOTTOM_CENTER,
        TOP_CENTER
    }

    /**
     * Called once per handled result. When exception is non-null, response is always null.
     */
    public interface PlaybackCompletionHandler {
        void onPlaybackCompleted(Story story, boolean edited, StoryPlayerResponse response, Exception exception);
    }

    /**
     * Create a StoryPlayer to play a Story.
     *
     * @param activity Calling activity. It must not be null.
     * @param completionHandler Handler notified of the result of playback.
     */
    @Deprecated
    public StoryPlayer(Activity activity, PlaybackCompletionHandler completionHandler) {
        // The activity also launches the player, so it must be an Activity that can start one when
        // playStory runs.
        this.context = activity;
        this.completionHandler = completionHandler;
    }

    /**
     * Create a StoryPlayer to play a Story.
     * The channel id is ignored.
     *
     * @param activity Calling activity. It must not be null.
     * @param channelId channel id to be associated with playback.
     * @param completionHandler Handler notified of the result of playback.
     */
    @Deprecated
    public StoryPlayer(Activity activity, String channelId, PlaybackCompletionHandler completionHandler) {
        // channelId is dropped.
        this(activity, completionHandler);
    }

    /**
     * Create a StoryPlayer to play a Story.
     *
     * @param fragment Calling fragment. It must not be null.
     * @param completionHandler Handler notified of the result of playback.
     */
    @Deprecated
    public StoryPlayer(Fragment fragment, PlaybackCompletionHandler completionHandler) {
        // The context is read from the fragment here, but launching later goes through the
        // fragment itself.
        this.context = fragment.getContext();
        this.completionHandler = completionHandler;
        this.fragment = fragment;
    }


    /**
     * @return Version of the RealTimes Story Player
     */
    @Deprecated
    public String getPlayerVersion() {
        // Fixed string, independent of VersionInfo.SDK_VERSION.
        return "3.0.7";
    }

    /**
     * Handle activity result from playing story.
     * @param requestCode The request code.
     * @param resultCode The result code.
     * @param data Data returned.
     * @return true if the result has been handled.
     */
    @Deprecated
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        boolean handled = false;

        // Results are handled only while a playback started here is pending and the request code
        // matches; anything else returns false so other handlers can take it.
        if (playing && this.requestCode == requestCode) {
            handled = true;

            Exception exception = null;
            // Any result other than RESULT_OK, including RESULT_CANCELED, becomes an exception
            // carrying the mapped message or a generic one.
            if (resultCode != android.app.Activity.RESULT_OK){
                String error = ErrorMessages.errorMessages.get(resultCode);
                if(error == null) {
                    error = "RealTimes player returned unknown error";
                }
                exception = new RealTimesException(error);
            }

            StoryPlayerResponse response = null;

            // The response is built only on success; a failure here leaves response null.
            if (exception == null) {
                try {
                    // build opaque response
                    response = new StoryPlayerResponse(data);
                } catch (Exception e) {
                    exception = e;
                }
            }

            // The story update runs after the response is built. If it fails, the response is
            // dropped so the handler never gets both a response and an exception.
            if (exception == null) {
                try {
                    applyPlayerResult(data);
                } catch (Exception e) {
                    exception = e;
                    response = null;
                }
            }

            try {
                boolean edited = false;
                // The edited flag is read even when an error is reported; a null Intent counts as
                // not edited.
                if (data != null) {
                    edited = data.getBooleanExtra("StoryModifiedWithinRTPlayer", false);
                }

                completionHandler.onPlaybackCompleted(currentStory, edited, response, exception);
            }  finally {
                // Runs even if the handler throws, so the player is never left marked as playing;
                // the handler's exception still propagates.
                this.completionHandler = null;
                this.requestCode = 0;
                this.playing = false;
            }
        }

        return handled;
    }


    /**
     *
     * @param s            The story to be played.
     * @param options      Playback options.
     * @param requestCode  Request code used to start the player activity.
     * @throws RealTimesException if the completion handler is missing or the player fails to start
     * @throws IllegalArgumentException if mandatory params are unspecified
     * @throws IllegalStateException    if playback is in progress (playing is true)
     */
    @Deprecated
    public void playStory(Story s, Map<String, Object> options, int requestCode) throws RealTimesException {
        // The key check runs before any argument check.
        RealTimesSDK.validateKey();
        if (completionHandler == null) {
            throw new RealTimesException("Playback completion handler must be set prior to calling playStory()");
        }
        // Validation runs before any state changes, so a rejected call leaves the player idle.
        validatePlayArguments(s, options);
        Intent intent = buildPlayerIntent(s, options);
        // State is recorded before launching so onActivityResult can match the result.
        playing = true;
        this.requestCode = requestCode;
        currentStory = s;
        RtLog2.debug("RTSDK-Player", "SDK Version: " + VersionInfo.SDK_VERSION);
        RtLog2.debug("RTSDK-Player", "playing story: " + s.toString());
        try {
            launchPlayer(intent);
        } catch (RealTimesException e) {
            playing = false;
            this.requestCode = 0;
            throw e;
        }
    }


    /**
     * Every option becomes a bundle entry. A value that is not Serializable, or not Parcelable for
     * OPTION_RETURN_INTENT, throws ClassCastException here.
     */
    private Intent buildPlayerIntent(Story story, Map<String, Object> options) throws RealTimesException {
        // Intent that launches the story editor

        Intent intent = new Intent(context, StoryEditorActivity.class);
        intent.setAction(Intent.ACTION_PICK);
        intent.setData(Uri.parse("realtimes://play/from_sdk"));
        intent.putExtra("Story", story.toStoryProxy());
        intent.putExtra("SDK_VERSION", VersionInfo.SDK_VERSION);
        intent.putExtra("SDK_STANDALONE", true);

        // containsKey is true even for a null value, so an explicitly null directory suppresses
        // the default.
        boolean savedVideosDirectorySet = options.containsKey(OPTION_SAVED_VIDEOS_DIRECTORY);
        boolean storyMediaDirectorySet = options.containsKey(OPTION_STORY_MEDIA_DIRECTORY);

        Bundle bnd = new Bundle();
        for (String key : options.keySet()) {
            if (key.equals(OPTION_RETURN_INTENT)) {
                bnd.putParcelable(key, (Parcelable) options.get(key));
            } else {
                bnd.putSerializable(key, (Serializable) options.get(key));
            }
        }

        // Defaults live under the cache subdirectories rtsdk/saved_stories and rtsdk/story_media,
        // passed through StoryOptions.prepareSharedDirectory before being added.
        if (!savedVideosDirectorySet) {
            Map<String, Object> opts = new HashMap<>();
            opts.put(OPTION_SAVED_VIDEOS_DIRECTORY, IMPUtil.getCacheSubdirectory("rtsdk/saved_stories"));
            StoryOptions.prepareSharedDirectory(opts, OPTION_SAVED_VIDEOS_DIRECTORY, false);
            Object dir = opts.get(OPTION_SAVED_VIDEOS_DIRECTORY);
            bnd.putSerializable(OPTION_SAVED_VIDEOS_DIRECTORY, (Serializable) dir);
        }

        if (!storyMediaDirectorySet) {
            Map<String, Object> opts = new HashMap<>();
            opts.put(OPTION_STORY_MEDIA_DIRECTORY, IMPUtil.getCacheSubdirectory("rtsdk/story_media"));
            StoryOptions.prepareSharedDirectory(opts, OPTION_STORY_MEDIA_DIRECTORY, true);
            Object dir = opts.get(OPTION_STORY_MEDIA_DIRECTORY);
            bnd.putSerializable(OPTION_STORY_MEDIA_DIRECTORY, (Serializable) dir);
        }

        intent.putExtra("optionsBundle", bnd);
        return intent;
    }

    private void launchPlayer(Intent intent) throws RealTimesException {
        try {
            // A player built from a fragment launches through the fragment so the result comes
            // back to it. Otherwise context must be an Activity.
            if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode);
            } else {
                ((Activity) context).startActivityForResult(intent, requestCode);
            }
        } catch (Throwable t) {
            // Any failure, including a ClassCastException from a non-Activity context, is wrapped
            // with the original as cause.
            RealTimesException wrapper = new RealTimesException("Failed to start player");
            wrapper.initCause(t);
            throw wrapper;
        }
    }

    /**
     * Apply player results to ourselves.
     *
     * @param data Results.
     */
    private void applyPlayerResult(Intent data) throws RealTimesException {
        // Without extras nothing is updated and currentStory stays as passed.
        if (data != null && data.getExtras() != null) {

            Story updatedStory = Story.fromStoryProxy(
                    (StoryProxy) data.getExtras().getSerializable("LastPlayedStory")
            );

            // If no story was recorded, the returned story is adopted whole.
            if (currentStory == null) {

                // There is no current story. Nothing to update.
                currentStory = updatedStory;
            } else {

                // Propagate changes from updated story to current story.
                currentStory.replaceStoryScenes(updatedStory.getStoryScenes());

                String updatedTitle = updatedStory.getTitle();
                // The auto-date flag survives only when the title came back unchanged and was auto
                // date-based before.
                boolean wasOriginalTitle = (updatedTitle != null) && updatedTitle.equals(currentStory.getTitle()) && currentStory.isTitleAutoDateBased();
                currentStory.setTitle(updatedTitle, wasOriginalTitle);
            }

            // Update the current story's theme, but only if non-null.
            ThemeProxy updatedTheme = updatedStory.getTheme();
            // A null theme from the player never clears the existing one.
            if (updatedTheme != null) {
                currentStory.setTheme(updatedTheme);
            }
        }
    }

    /**
     * These IllegalArgumentException and IllegalStateException are unchecked, even though the
     * method declares RealTimesException.
     */
    private void validatePlayArguments(Story story, Map<String, Object> options) throws RealTimesException {
        if (story == null) {
            throw new IllegalArgumentException("Story can not be null");
        }
        if (playing) {
            throw new IllegalStateException("Already playing");
        }

        StoryOptions.validateOptions(options);
    }

    /**
     * Base of 6500 plus each selected scene's duration minus 1000, in Scene.getDuration() units.
     * Two selected 4000 scenes give 6500 + 3000 + 3000 = 12500. Null or empty lists give 0; a list
     * with nothing selected gives 6500.
     */
    public static long getDurationEstimate(List<Scene> scenes) {
        long res = 0;
        if (scenes != null && !scenes.isEmpty()) {
            res = 6500;
            for (Scene scene : scenes) {
                if (scene.isSelected()) {
                    res += scene.getDuration() - 1000;
                }
            }
        }
        return res;
    }
}
