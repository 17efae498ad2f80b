/*
 * Holds one story's settings and turns them, with a group of media items, into a playable
 * Composition. The settings are title, audio, transitions, filter, durations, background,
 * watermark, random seed and the list of scene selections. composeAsync runs the build on one
 * worker thread in a fixed order: progress weights, scene selection, audio, asset caching,
 * deselection of unavailable scenes, building the composition, and the callback. Scene selection
 * can reuse and merge a saved list, convert an old selection blob, select every item in sorted
 * order, or run automatic analysis; the random seed picks the mode (0 manual, 1 sorted, 2 and
 * above random, with odd seeds shuffling). Progress from the video builder, photo planner and
 * asset cache arrives through the onProgress callbacks and is mapped by updateProgress2 onto one 0
 * to 1 scale. The persisted settings can be serialized, copied, compared and converted to and from
 * ThemeProxy, while transient fields hold the state of a single build.
 */
package com.altarel.IMP.realtimes;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.SystemClock;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyQuery;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.application.ApplicationState;
import com.altarel.IMP.ui.text.FontCatalog;
import com.altarel.IMP.ui.text.TextAlignment;
import com.altarel.realtimes.sdksupport.AudioAssetTypeProxy;
import com.altarel.realtimes.sdksupport.ThemeProxy;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import app.media4.AppConfigHolder;
import app.media4.DeviceManager;
import app.media4.ExternalTracks;
import app.media4.ItemCacheRegistry;
import app.media4.MediaQueryCallback;
import app.media4.PlaceholderBitmaps;
import app.media4.RtLog2;
import app.media4.StoryThumbnailRenderer;

/**
 * Implements the three progress listener interfaces so that it can pass itself to
 * VideoSegmentBuilder, PhotoSegmentPlanner and AssetCacheManager, which lets each stage report
 * into the same progress scale. Fields marked transient belong to one composition run and are not
 * serialized with the settings.
 */
public class Theme implements Serializable, AssetCacheManager.PrepareProgressListener,
        VideoSegmentBuilder.VideoSegmentListener, PhotoSegmentPlanner.PhotoSegmentListener {

    private static final long serialVersionUID = 1L;

    /**
     * These four static lists are filled lazily from the app config by their getters on first use.
     * All themes share them, and clearCachedLists resets them to null so that the next call reads
     * the config again.
     */
    private static List<Integer> sRandomSeekOptions;
    private static List<String> sDefaultAudioGPIDs = null;
    private static List<String> sFeaturedTrackGpids = null;
    private static List<String> sBundledTrackGpids = null;

    private String mPresentationTitle = "";
    private String mPresentationDescription = "";
    /**
     * Stays -1 until makeComposition2 sets it from the built composition's maximum track layer.
     * The copy constructor copies it even though it is transient.
     */
    private transient long mCompositionDuration = -1L;
    /**
     * Chooses the per-segment instruction in buildInstructions (CUT or BLEND). mRealTransitionType
     * is separate: it is handed to Composition.addTransition and is what the proxy and toString
     * report as the real transition.
     */
    private RealTimesTransition mTransitionType = RealTimesTransition.BLEND;

    /**
     * Kind of audio source behind mAudioGpid. It maps one-to-one onto the proxy enum so that it
     * can cross the SDK boundary in both directions.
     */
    public enum AudioAssetType {
        ASSET_TYPE_MUSIC,
        ASSET_TYPE_FEATURED_TRACK,
        ASSET_TYPE_NARRATION,
        ASSET_TYPE_VIDEO,
        ASSET_TYPE_BUNDLED_TRACK,
        ASSET_TYPE_LOCAL_TRACK,
        ASSET_TYPE_EXTERNAL_TRACK;

        /**
         * Each constant maps to the proxy constant of the same name. The default branch shares the
         * external-track result, so any constant not listed would also become an external track.
         */
        public AudioAssetTypeProxy toProxy() {
            switch (this) {
            case ASSET_TYPE_FEATURED_TRACK:
                return new AudioAssetTypeProxy(AudioAssetTypeProxy.AudioAssetType.ASSET_TYPE_FEATURED_TRACK);
            case ASSET_TYPE_LOCAL_TRACK:
                return new AudioAssetTypeProxy(AudioAssetTypeProxy.AudioAssetType.ASSET_TYPE_LOCAL_TRACK);
            case ASSET_TYPE_MUSIC:
                return new AudioAssetTypeProxy(AudioAssetTypeProxy.AudioAssetType.ASSET_TYPE_MUSIC);
            case ASSET_TYPE_NARRATION:
                return new AudioAssetTypeProxy(AudioAssetTypeProxy.AudioAssetType.ASSET_TYPE_NARRATION);
            case ASSET_TYPE_VIDEO:
                return new AudioAssetTypeProxy(AudioAssetTypeProxy.AudioAssetType.ASSET_TYPE_VIDEO);
            case ASSET_TYPE_BUNDLED_TRACK:
                return new AudioAssetTypeProxy(AudioAssetTypeProxy.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK);
            case ASSET_TYPE_EXTERNAL_TRACK:
            default:
                return new AudioAssetTypeProxy(AudioAssetTypeProxy.AudioAssetType.ASSET_TYPE_EXTERNAL_TRACK);

            }
        }

        /**
         * A null proxy maps to a bundled track, and any proxy value not matched falls through to
         * an external track.
         */
        public static AudioAssetType fromProxy(AudioAssetTypeProxy assetType) {
            if (assetType == null) {
                return ASSET_TYPE_BUNDLED_TRACK;
            }

            switch (assetType.getValue()) {
            case ASSET_TYPE_FEATURED_TRACK:
                return ASSET_TYPE_FEATURED_TRACK;
            case ASSET_TYPE_LOCAL_TRACK:
                return ASSET_TYPE_LOCAL_TRACK;
            case ASSET_TYPE_MUSIC:
                return ASSET_TYPE_MUSIC;
            case ASSET_TYPE_NARRATION:
                return ASSET_TYPE_NARRATION;
            case ASSET_TYPE_VIDEO:
                return ASSET_TYPE_VIDEO;
            case ASSET_TYPE_BUNDLED_TRACK:
                return ASSET_TYPE_BUNDLED_TRACK;
            case ASSET_TYPE_EXTERNAL_TRACK:
            default:
                return ASSET_TYPE_EXTERNAL_TRACK;
            }
        }
    }

    /**
     * The audio that is actually played. The narration and video-audio GPIDs are kept separately
     * so that clearVoiceNarration and clearAudioFromVideo can tell whether the active audio came
     * from them before they reset it.
     */
    private String mAudioGpid;
    private String mVoiceNarrationGpid;
    private String mAudioFromVideoGpid;
    /**
     * Offset into the audio source that is passed to the AudioSegment. setAudio resets it to 0
     * every time the audio changes.
     */
    private int mAudioStartTime;
    private boolean mIsTrackChangedOnRemix = true;
    /**
     * Selection mode: 0 means manual selection, 1 means all items in sorted order, and 2 or more
     * means random auto-selection. In random mode an odd value shuffles scenes in
     * buildSceneSelections, a value above 3 shuffles candidates before picking, and the value
     * minus 2 widens the analysis target. The default of 2 starts a new theme in random mode.
     */
    private long mRandomSeed = 2L;
    private RealTimesFilter mFilterType = RealTimesFilter.ORIGINAL;
    /**
     * Set by the constructor through initDefaultAudio. getAudioSegments and prepareAudio only give
     * it special handling for ASSET_TYPE_VIDEO, where the audio segment takes its length from the
     * source video.
     */
    private AudioAssetType mAudioAssetType;
    private RealTimesTransition mRealTransitionType = RealTimesTransition.BLEND;
    /**
     * The persisted watermark preference. hasWatermark combines it with the transient per-story
     * suppression flag below.
     */
    private boolean mHasWatermark = true;
    /**
     * Set when the user removed the watermark for this story only; not kept with the theme.
     */
    private transient boolean mWatermarkSuppressed;
    private boolean mIsSceneOrderShuffledOnRemix = false;
    /**
     * Copied into a new list by the copy constructor and passed through to and from ThemeProxy
     * unchanged.
     */
    private List<String> mOneTimePurchasedFeaturedAudioGPIDs;
    /**
     * Built by prepareAudio and then read by getAudioSegments (for caching) and makeComposition2.
     * Because it is transient, a deserialized theme has none until a compose run rebuilds it.
     */
    private transient AudioSegment mAudioSegment;
    /**
     * Result of makeComposition2, which finishComposition hands to the callback.
     */
    private transient Composition mComposition;
    /**
     * A null list means that no selection has been made yet, which obtainSceneSelection2 checks
     * through hasSceneSelections. An empty list counts as existing.
     */
    private List<SceneSelection> mSceneSelectionList;
    /**
     * initProgressWeights sets it to true at the start of each run. addMediaItemsFromLibrary sets
     * it to false when a saved segment cannot be resolved, and makeComposition2 copies its value
     * into the composition's enabled flag.
     */
    private transient boolean mCacheComplete;
    private transient List<Segment> mPendingSegments; // manually added segments kept across a re-selection
    /**
     * Set by initProgressWeights from the listener given to composeAsync. updateProgress2 reports
     * through it.
     */
    private transient ProgressListener mProgressListener;
    /**
     * Holds an error reported by the asset cache during prepareAssetCache. finishComposition
     * passes it to the callback alongside the composition and resets it, and the worker's finally
     * block clears it again.
     */
    private Throwable mAcmThrowable;

    /**
     * The three weights split the 0 to 1 progress range between video analysis, photo analysis and
     * caching. initProgressWeights makes them add up to 1.
     */
    private float mVideoAnalysisProgressWeight;
    private float mPhotoAnalysisProgressWeight;
    private float mCachingProgresssWeight;
    /**
     * Last progress value reported. mLastProgressUpdateTime is the elapsed-realtime moment of that
     * report and is used to throttle updates to one per 100 ms.
     */
    private float mCurrentProgress;
    private long mLastProgressUpdateTime;

    private TextAlignment titleAlignment = TextAlignment.CENTER;
    private int titleFontId = 0;
    /**
     * Minimum scene length for equal-length trimming. At 0, shouldTrimScenes is false and
     * computeExtraScenes returns 0, so no scenes are dropped.
     */
    private long mMinSceneDuration = 0L;
    /**
     * A value of 0 for either roll duration makes its getter return the built-in default, which is
     * 3500 for pre-roll and 4000 for post-roll.
     */
    private long mPrerollDuration = 0L;
    private long mPostrollDuration = 0L;
    /**
     * Timestamp handed to createPostrollSegment for the post-roll video.
     */
    private long mPostrollStartTime = 0L;
    private boolean mIncludePreroll = true;
    private boolean mIncludePostroll = true;
    /**
     * When true, the story length is fixed to the target duration, the first instruction uses the
     * pre-roll length, and, together with a non-zero target and minimum, selected scenes are
     * trimmed to equal length.
     */
    private boolean mTrimStoryToEqualScenesLength = false;

    /**
     * Segments whose media item could not be found in the library. mergeWithGroupItems creates and
     * clears the set, addMediaItemsFromLibrary fills it, and getActiveSceneSelections leaves these
     * segments out.
     */
    private transient HashSet<Segment> mFailedSegments;

    private transient boolean mLoaded = false;
    private transient boolean mPreparing;

    /**
     * The stage argument is 0 for video analysis, 1 for photo analysis, 2 for caching and 3 for
     * completion. The progress argument is the combined value from 0 to 1, not the progress within
     * the stage.
     */
    public interface ProgressListener {
        void onProgressUpdate(Theme theme, int stage, float progress);
    }

    /**
     * On failure the composition is null and the throwable is the exception. On success the
     * throwable is whatever error the asset cache reported, or null.
     */
    public interface CompositionCallback {
        void onCompositionFinished(Theme theme, Composition composition, Throwable throwable);
    }

    /**
     * Orders segments by ascending media timestamp. Equal timestamps compare as 0, and since
     * Collections.sort is stable such segments keep their relative order.
     */
    private static final Comparator<Segment> SEGMENT_DURATION_COMPARATOR =
        new Comparator<Segment>() {
            @Override
            public int compare(Segment segment1, Segment segment2) {
                long duration1 = segment1.getMediaTimestamp();
                long duration2 = segment2.getMediaTimestamp();
        
                if (duration1 < duration2) {
                    return -1;
                } else if (duration1 > duration2) {
                    return 1;
                }
        
                return 0;
            }
        };

    /**
     * Orders scene selections by the media timestamp of their segments. sortSelections uses it for
     * sorted mode and for even random seeds.
     */
    public static final Comparator<SceneSelection> SELECTION_COMPARATOR =
        new Comparator<SceneSelection>() {
            @Override
            public int compare(SceneSelection scene1, SceneSelection scene2) {
                return SEGMENT_DURATION_COMPARATOR.compare(scene1.getSegment(), scene2.getSegment());
            }
        };

    public enum BackgroundType {
        ITEM,
        COLOR,
        DEFAULT
    }

    private BackgroundType mBackgroundType = BackgroundType.DEFAULT;
    /**
     * Together with mBackgroundItemStartTime, this identifies the scene that findSelection uses as
     * the pre-roll background. Both are filled in by createPreRollSegment when no matching scene
     * exists.
     */
    private String mBackgroundItemGPID = null;
    private long mBackgroundItemStartTime = 0L;
    /**
     * Background color of the rendered pre-roll card. createPreRollSegment resets it to
     * DEFAULT_BACKGROUND_COLOR whenever it has to pick a new background scene.
     */
    private int mBackgroundColor = 0;
    private int mPreRollTitleTextColor = 0;

    /**
     * Both defaults are read from PlaceholderBitmaps once, when the class is loaded.
     */
    public static final int DEFAULT_BACKGROUND_COLOR = PlaceholderBitmaps.getPrimaryColor();
    public static final int DEFAULT_THEME_COLOR = PlaceholderBitmaps.getSecondaryColor();

    /**
     * When true, the run skips asset caching, renders a blank pre-roll and suppresses timing logs,
     * so the result is only good for its structure and durations.
     */
    private boolean mGenerateDummyComposition = false;
    /**
     * Counts successful finishComposition calls on this instance. Failed runs do not increment it.
     */
    private transient int mCompletionCount = 0;

    /**
     * Loads the list from the app config on first call and then returns the same cached list until
     * clearCachedLists runs.
     */
    public static List<String> getDefaultAudioGPIDs() {
        if (sDefaultAudioGPIDs == null) {
            sDefaultAudioGPIDs = AppConfigHolder.getAppConfig().getDefaultAudioGpids();
        }
        return sDefaultAudioGPIDs;
    }

    /**
     * Expects a non-empty default list, because get(0) would throw on an empty one. With exactly
     * one entry, a virtual silent GPID is replaced by the real silent item's GPID and the asset
     * type is derived from the entry. With two or more entries, the first one is used as a bundled
     * track.
     */
    public static void initDefaultAudio(Theme theme) {
        List<String> defaultAudioList = getDefaultAudioGPIDs();

        // the first entry in the default audio list is used as the default
        String defaultGpid = defaultAudioList.get(0);
        AudioAssetType defaultAssetType = AudioAssetType.ASSET_TYPE_BUNDLED_TRACK;

        // Checks whether the single entry is a virtual silent GPID. Such an entry becomes the
        // silent item's GPID and stays bundled; an external GPID becomes an external track, and
        // anything else becomes a featured track.
        if (defaultAudioList.size() == 1) {
            // resolve virtual GPID:
            if (RealTimesMediaItems.isSilentAudio(defaultGpid)) {
                defaultGpid = RealTimesMediaItems.getSilentItem().getGlobalPersistentID();
            }

            // Checked a second time after resolution so that the resolved silent GPID still lands
            // in the bundled branch rather than the featured one.
            if (RealTimesMediaItems.isSilentAudio(defaultGpid)) {
                defaultAssetType = AudioAssetType.ASSET_TYPE_BUNDLED_TRACK;
            } else if (ExternalTracks.INSTANCE.isExternalGpid(defaultGpid)) {
                defaultAssetType = AudioAssetType.ASSET_TYPE_EXTERNAL_TRACK;
            } else {
                defaultAssetType = AudioAssetType.ASSET_TYPE_FEATURED_TRACK;
            }
        }

        // Going through setAudio also resets the audio start time to 0.
        theme.setAudio(defaultGpid, defaultAssetType);
    }

    /**
     * Scene length chosen by adjustSceneDurations and applied to every kept segment when scenes
     * are trimmed.
     */
    private long mTargetSceneDuration;
    /**
     * Field initializers run before the constructor body, so this config default is in place until
     * the constructor replaces it with the initial target duration.
     */
    private long mTargetDuration = getDefaultTargetDuration();

    /**
     * Every new theme starts with the default audio and the initial target duration from the app
     * config. fromProxy and the copy constructor both build on these defaults.
     */
    public Theme() {
        initDefaultAudio(this);
        setTargetDuration(AppConfigHolder.getAppConfig().getInitialTargetDuration());
    }

    /**
     * Starts from the defaults through this() and then copies the listed fields. Fields not copied
     * here, such as the title font id and the roll settings, keep those defaults. A null argument
     * yields a plain default theme.
     */
    public Theme(Theme theme) {
        this();

        if (theme == null) {
            return;
        }

        mPresentationTitle = theme.mPresentationTitle;
        titleAlignment = theme.titleAlignment;
        mPresentationDescription = theme.mPresentationDescription;
        mAudioStartTime = theme.mAudioStartTime;

        mAudioAssetType = theme.mAudioAssetType;
        mAudioGpid = theme.mAudioGpid;
        mVoiceNarrationGpid = theme.mVoiceNarrationGpid;
        mAudioFromVideoGpid = theme.mAudioFromVideoGpid;

        if (theme.mOneTimePurchasedFeaturedAudioGPIDs != null) {
            mOneTimePurchasedFeaturedAudioGPIDs = new ArrayList<String>(theme.mOneTimePurchasedFeaturedAudioGPIDs);
        } else {
            mOneTimePurchasedFeaturedAudioGPIDs = null;
        }

        mBackgroundColor = theme.mBackgroundColor;
        mBackgroundItemGPID = theme.mBackgroundItemGPID;
        mBackgroundItemStartTime = theme.mBackgroundItemStartTime;
        mTargetDuration = theme.mTargetDuration;
        mCompositionDuration = theme.mCompositionDuration;
        mTransitionType = theme.mTransitionType;
        mFilterType = theme.mFilterType;
        mRandomSeed = theme.mRandomSeed;
        mIsTrackChangedOnRemix = theme.mIsTrackChangedOnRemix;
        mIsSceneOrderShuffledOnRemix = theme.mIsSceneOrderShuffledOnRemix;
        mHasWatermark = theme.mHasWatermark;
        mRealTransitionType = theme.mRealTransitionType;

        // Each selection is copied through SceneSelection's copy constructor, so later changes to
        // the selected flags of either theme do not affect the other's list.
        if (theme.getSceneSelections() != null) {
            mSceneSelectionList = new ArrayList<SceneSelection>();

            for (SceneSelection selection : theme.getSceneSelections()) {
                mSceneSelectionList.add(new SceneSelection(selection));
            }
        }
    }

    /**
     * A null list counts as 0 scenes, including unselected ones. getSelectedSceneCount counts only
     * the selected ones.
     */
    public int getSceneCount() {
        return mSceneSelectionList != null ? mSceneSelectionList.size() : 0;
    }

    public int getSelectedSceneCount() {
        int count = 0;
        if (mSceneSelectionList != null) {
            for (SceneSelection selection : mSceneSelectionList) {
                if (selection.isSelected()) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Evaluates as follows: when included and unset (0) it returns 4000, when included it returns
     * the stored value, and when excluded it returns 0. For example, include=true with a value of
     * 0 gives 4000, while include=false with a value of 6000 gives 0.
     */
    public long getPostrollDuration() {
        return mIncludePostroll && mPostrollDuration == 0 ? 4000 : mIncludePostroll ? mPostrollDuration : 0;
    }

    /**
     * Returns null when no background GPID is set, when no scene matches that GPID and start time,
     * or when the matching scene is not real media.
     */
    public URL getBackgroundUrl() {
        return getSelectionUrl(findSelection(mBackgroundItemGPID, mBackgroundItemStartTime));
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public String getBackgroundItemGpid() {
        return mBackgroundItemGPID;
    }

    public long getBackgroundItemStartTime() {
        return mBackgroundItemStartTime;
    }

    public void setAudioStartTime(int audioStartTime) {
        mAudioStartTime = audioStartTime;
    }

    /**
     * Every audio change resets the start time to 0, so callers that need an offset must call
     * setAudioStartTime afterwards.
     */
    public void setAudio(String audioGpid, AudioAssetType assetType) {
        mAudioGpid = audioGpid;
        mAudioAssetType = assetType;
        mAudioStartTime = 0;
        markDirty();
    }

    /**
     * The narration also becomes the active audio, typed as narration, so clearVoiceNarration can
     * later detect that it is playing.
     */
    public void setVoiceNarration(String voiceNarrationGpid) {
        mVoiceNarrationGpid = voiceNarrationGpid;
        setAudio(voiceNarrationGpid, AudioAssetType.ASSET_TYPE_NARRATION);
        markDirty();
    }

    public void setHasWatermark(boolean watermark) {
        mHasWatermark = watermark;
    }

    public void setRealTransitionType(RealTimesTransition transitionType) {
        mRealTransitionType = transitionType;
    }

    /**
     * Unlike the post-roll, an excluded pre-roll still returns 1000 rather than 0. Included with a
     * value of 0 returns 3500, and included with a value returns that value.
     */
    public long getPrerollDuration() {
        return mIncludePreroll && mPrerollDuration == 0 ? 3500 : mIncludePreroll ? mPrerollDuration : 1000;
    }

    public String getPresentationDescription() {
        return mPresentationDescription;
    }

    public String getPresentationTitle() {
        return mPresentationTitle;
    }

    public long getRandomSeed() {
        return mRandomSeed;

    }

    public RealTimesTransition getRealTransitionType() {
        return mRealTransitionType;
    }

    public List<SceneSelection> getSceneSelections() {
        return mSceneSelectionList;
    }

    /**
     * Lists only scenes that are both selected and available, in list order. An item appears once
     * per selection, so an item with two selected segments is listed twice.
     */
    public List<MediaItem> getSelectedMediaItems() {
        List<MediaItem> list = new ArrayList<MediaItem>();

        if (mSceneSelectionList != null) {
            for (SceneSelection selection : mSceneSelectionList) {
                if (selection.isSelected() && selection.isAvailable()) {
                    list.add(selection.getSegment().getMediaItem());
                }
            }
        }

        return list;
    }

    public long getTargetDuration() {
        return mTargetDuration;
    }

    public TextAlignment getTitleAlignment() {
        return titleAlignment;
    }

    public int getTitleFontId() {
        return titleFontId;
    }

    public String getVoiceNarrationGpid() {
        return mVoiceNarrationGpid;
    }

    public boolean isPreparing() {
        return mPreparing;
    }

    /**
     * Whether the story uses a premium option that the configuration keeps locked.
     */
    public boolean isRestricted() {
        return mRealTransitionType != null && mRealTransitionType.isPremiumUnlocked();
    }

    /**
     * The story's length when its scenes are trimmed to equal length, -1 when it follows its
     * scenes.
     */
    public long getFixedDuration() {
        return mTrimStoryToEqualScenesLength ? getTargetDuration() : -1;
    }

    public void setWatermarkSuppressed(boolean suppressed) {
        mWatermarkSuppressed = suppressed;
    }

    /**
     * The watermark shows only when the persisted preference is on and this story has not
     * suppressed it.
     */
    public boolean hasWatermark() {
        return mHasWatermark && !mWatermarkSuppressed;
    }

    /**
     * Falls back to the default audio only if the video's audio is the one currently playing.
     * Otherwise the active audio stays and only the stored video-audio GPID is cleared.
     */
    public void clearAudioFromVideo() {
        if (equalsNullable(mAudioFromVideoGpid, mAudioGpid)) {
            initDefaultAudio(this);
        }
        mAudioFromVideoGpid = null;
    }

    /**
     * Follows the same rule as clearAudioFromVideo: the audio is reset only when the narration is
     * the active audio.
     */
    public void clearVoiceNarration() {
        if (equalsNullable(mVoiceNarrationGpid, mAudioGpid)) {
            initDefaultAudio(this);
        }
        mVoiceNarrationGpid = null;
    }

    /**
     * Cached like the audio lists and reset by clearCachedLists.
     */
    public static List<Integer> getSceneSeedOptions() {
        if (sRandomSeekOptions == null) {
            sRandomSeekOptions = AppConfigHolder.getAppConfig().getSceneSeedOptions();
        }
        return sRandomSeekOptions;
    }

    /**
     * Tests for null only, so an empty list still counts as having selections and
     * obtainSceneSelection2 will try to merge it.
     */
    public boolean hasSceneSelections() {
        return mSceneSelectionList != null;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    /**
     * Converts the enum fields through their own proxies and the font id to a catalog index. Scene
     * selections, the roll settings and the transient state are not part of the proxy.
     */
    public ThemeProxy toProxy() {
        ThemeProxy theme = new ThemeProxy(mPresentationTitle, mPresentationDescription, mAudioAssetType.toProxy(), mAudioGpid,
            mVoiceNarrationGpid, mAudioFromVideoGpid, mOneTimePurchasedFeaturedAudioGPIDs, mTargetDuration, mTransitionType.toProxy(), mFilterType.toProxy(),
            mRandomSeed, mIsTrackChangedOnRemix, mIsSceneOrderShuffledOnRemix, mHasWatermark, mRealTransitionType.toProxy(), mAudioStartTime,
            mBackgroundItemGPID, mBackgroundItemStartTime, mBackgroundColor);
        theme.setTitleAlignment(titleAlignment);
        theme.setTitleFontIndex(FontCatalog.findFontIndex(titleFontId));
        return theme;
    }

    /**
     * Compares the persisted settings and the scene selections field by field. The title font id
     * and roll settings are not compared, and because sameSelectionsAs returns false when either
     * list is null, two themes with no selections never compare as the same.
     */
    public boolean isSameAs(Theme theme) {
        boolean isOK = equalsNullable(mPresentationTitle, theme.mPresentationTitle);
        isOK = isOK && (titleAlignment == theme.titleAlignment);
        isOK = isOK && equalsNullable(mPresentationDescription, theme.mPresentationDescription);
        isOK = isOK && equalsNullable(mAudioAssetType, theme.mAudioAssetType);
        isOK = isOK && equalsNullable(mAudioGpid, theme.mAudioGpid);
        isOK = isOK && equalsNullable(mVoiceNarrationGpid, theme.mVoiceNarrationGpid);
        isOK = isOK && equalsNullable(mAudioFromVideoGpid, theme.mAudioFromVideoGpid);
        isOK = isOK && (mTargetDuration == theme.mTargetDuration);
        isOK = isOK && equalsNullable(mTransitionType, theme.mTransitionType);
        isOK = isOK && equalsNullable(mFilterType, theme.mFilterType);
        isOK = isOK && (mRandomSeed == theme.mRandomSeed);
        isOK = isOK && (mAudioStartTime == theme.mAudioStartTime);
        isOK = isOK && (mIsTrackChangedOnRemix == theme.mIsTrackChangedOnRemix);
        isOK = isOK && (mIsSceneOrderShuffledOnRemix == theme.mIsSceneOrderShuffledOnRemix);
        isOK = isOK && equalsNullable(mRealTransitionType, theme.mRealTransitionType);
        isOK = isOK && (mHasWatermark == theme.mHasWatermark);
        isOK = isOK && sameSelectionsAs(theme.getSceneSelections());
        isOK = isOK && (mBackgroundColor == theme.mBackgroundColor);
        isOK = isOK && (mBackgroundItemStartTime == theme.mBackgroundItemStartTime);
        isOK = isOK && equalsNullable(mBackgroundItemGPID, theme.mBackgroundItemGPID);
        return isOK;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it show up in this theme.
     */
    public void setSceneSelections(List<SceneSelection> selections) {
        mSceneSelectionList = selections;
    }

    /**
     * Starts from a default theme, so proxy fields that are null (asset type, audio GPID,
     * transitions, filter) leave the defaults in place. A null proxy returns a default theme.
     */
    public static Theme fromProxy(ThemeProxy proxy) {
        Theme theme = new Theme();

        if (proxy != null) {
            theme.mPresentationTitle = proxy.getPresentationTitle();
            theme.titleAlignment = proxy.getTitleAlignment();
            // The proxy carries a font catalog index, which is converted back to a font id here.
            // toProxy does the reverse with findFontIndex.
            theme.titleFontId = FontCatalog.getFontIdAt(proxy.getTitleFontIndex());
            theme.mPresentationDescription = proxy.getPresentationDescription();

            if (proxy.getAudioAssetType() != null) {
                theme.mAudioAssetType  = AudioAssetType.fromProxy(proxy.getAudioAssetType());
            }

            if (proxy.getAudioGpid() != null) {
                theme.mAudioGpid = proxy.getAudioGpid();
            }

            theme.mVoiceNarrationGpid = proxy.getVoiceNarrationGpid();
            theme.mAudioFromVideoGpid = proxy.getAudioFromVideoGpid();
            theme.mOneTimePurchasedFeaturedAudioGPIDs = proxy.getOneTimePurchasedFeaturedAudioGPIDs();
            theme.mTargetDuration = proxy.getTargetDuration();

            if (proxy.getTransitionType() != null) {
                theme.mTransitionType = RealTimesTransition.fromProxy(proxy.getTransitionType());
            }

            if (proxy.getFilterType() != null) {
                theme.mFilterType = RealTimesFilter.fromProxy(proxy.getFilterType());
            }

            theme.mRandomSeed = proxy.getRandomSeed();
            theme.mIsTrackChangedOnRemix = proxy.isTrackChangedOnRemix();
            theme.mIsSceneOrderShuffledOnRemix = proxy.isSceneOrderShuffledOnRemix();
            theme.mHasWatermark = proxy.hasWatermark();

            if (proxy.getRealTransitionType() != null) {
                theme.mRealTransitionType = RealTimesTransition.fromProxy(proxy.getRealTransitionType());
            }

            theme.mAudioStartTime = proxy.getAudioStartTime();
            theme.mBackgroundItemGPID = proxy.getPrerollBackgroundItemGPID();
            theme.mBackgroundItemStartTime = proxy.getPrerollBackgroundItemStartTime();
            theme.mBackgroundColor = proxy.getPrerollBackgroundColor();
        }
        return theme;
    }

    /**
     * Two nulls are equal, and a null never equals a non-null. Otherwise the result comes from
     * equals of the first argument.
     */
    private boolean equalsNullable(Object object1, Object object2) {
        return object1 == null ? object2 == null : object1.equals(object2);
    }

    private void markDirty() {
    }

    /**
     * Builds the composition on a background thread and reports the result to the callback.
     */
    public void composeAsync(final RealTimesGroup timesGroup, final ProgressListener progressListener, final CompositionCallback callback, final Activity activity) {
        // The whole build runs on this one thread. Between steps it checks whether the application
        // is finished or destroyed and, if so, returns without calling the callback. The finally
        // block runs in every case, including those early returns.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                ApplicationState state = ApplicationState.getInstance();
                long startTime = RtLog2.now();
                try {
                    if (state.isFinishedOrDestroyed()) {
                        return;
                    }
                    logStep("Start theme composition", 0L);
                    // Must run before scene selection, because it resets mCacheComplete to true
                    // and a library lookup during selection may need to set it back to false.
                    initProgressWeights(timesGroup, progressListener);

                    if (state.isFinishedOrDestroyed()) {
                        return;
                    }
                    // Produces mSceneSelectionList, which all later steps read. prepareAudio must
                    // then precede prepareAssetCache because the cached segments include
                    // mAudioSegment.
                    obtainSceneSelection2(timesGroup, activity.getContentResolver());

                    if (state.isFinishedOrDestroyed()) {
                        return;
                    }
                    prepareAudio(timesGroup);

                    if (state.isFinishedOrDestroyed()) {
                        return;
                    }
                    prepareAssetCache();

                    if (state.isFinishedOrDestroyed()) {
                        return;
                    }
                    // Runs after caching so that availability reflects the prepared assets, and
                    // before the composition is built from the selected scenes.
                    deselectExcessScenes();

                    if (state.isFinishedOrDestroyed()) {
                        return;
                    }
                    makeComposition2(activity);

                    if (state.isFinishedOrDestroyed()) {
                        return;
                    }
                    applyFullProgress();

                    if (state.isFinishedOrDestroyed()) {
                        return;
                    }
                    finishComposition(callback);

                } catch (Exception e) {
                    if (state.isFinishedOrDestroyed()) {
                        return;
                    }
                    failComposition(callback, e);
                    logStep("Theme composition finished with error " + e.getMessage(), startTime);

                } finally {
                    // Clears any cache error left by an early return or failure so that it cannot
                    // leak into the next run's callback.
                    clearThrowable();
                    logStep("Theme composition finished", startTime);
                }
            }
        });

        // Uses a handler that swallows uncaught throwables, so an error thrown from the catch
        // block or the callback ends the thread without crashing the process.
        thread.setUncaughtExceptionHandler(IMPUtil.silentExceptionHandler);
        thread.start();
    }

    /**
     * Returns the media item of the first scene in list order, whether or not it is selected. It
     * returns null when there is no list or the list is empty.
     */
    public MediaItem getFirstMediaItem() {
        if (mSceneSelectionList != null && mSceneSelectionList.size() != 0) {
            return mSceneSelectionList.get(0).getSegment().getMediaItem();
        }
        return null;
    }

    /**
     * Milliseconds. A value of 0 or less makes the selection and duration logic treat the story as
     * having no target length.
     */
    public void setTargetDuration(long targetDurationMs) {
        if (mTargetDuration != targetDurationMs) {
            mTargetDuration = targetDurationMs;
            markDirty();
        }
    }

    /**
     * Like setVoiceNarration, this stores the source GPID separately and makes it the active
     * audio, typed as video audio.
     */
    public void setAudioFromVideo(String audioFromVideoGpid) {
        mAudioFromVideoGpid = audioFromVideoGpid;
        setAudio(audioFromVideoGpid, AudioAssetType.ASSET_TYPE_VIDEO);
    }

    /**
     * returns the pending segments and clears mPendingSegments
     */
    private List<Segment> takePendingSegments() {
        // Hands the segments to the caller only once: after this call mPendingSegments is null, so
        // a second call returns an empty list.
        List<Segment> segments = new ArrayList<Segment>();

        if (mPendingSegments != null) {
            segments.addAll(mPendingSegments);
            mPendingSegments = null;
        }

        return segments;
    }

    /**
     * Cancels whatever the shared AssetCacheManager is preparing. When a compose run is waiting in
     * prepareAssetCache, it continues once the manager signals completion.
     */
    public void cancelPreparation() {
        RtLog2.warn("RP-RealTimes", "Cancelling preparation of assets");
        AssetCacheManager.getInstance().cancel();
    }

    /**
     * In any mode other than manual, every item must be on the local device. In manual mode (seed
     * 0) readiness is delegated to matchesMediaItems, which also checks the cache.
     */
    public boolean allItemsReady(List<MediaItem> items) {
        List<MediaItem> items2 = new ArrayList<MediaItem>(items);
        if (mRandomSeed != 0) {
            for (MediaItem item : items2) {
                if (!item.isOnLocalDevice()) {  // any item that is not local blocks
                    return false;
                }
            }
        } else {
            return matchesMediaItems(items2);
        }
        return true;
    }

    public void setTitleAlignment(TextAlignment alignment) {
        if (titleAlignment != alignment) {
            titleAlignment = alignment;
            markDirty();
        }
    }

    public void setTitleFontId(int fontId) {
        if (titleFontId != fontId) {
            titleFontId = fontId;
            markDirty();
        }
    }

    /**
     * Null is stored as an empty string, so the title and description are never null after a
     * setter call.
     */
    public void setPresentationTitle(String title) {
        if (title == null) {
            title = "";
        }
        if (!title.equals(mPresentationTitle)) {
            mPresentationTitle = title;
            markDirty();
        }
    }

    public void setPresentationDescription(String description) {
        if (description == null) {
            description = "";
        }
        if (!description.equals(mPresentationDescription)) {
            mPresentationDescription = description;
            markDirty();
        }
    }

    public void setFilterType(RealTimesFilter filterType) {
        if (mFilterType != filterType) {
            mFilterType = filterType;
            markDirty();
        }
    }

    public RealTimesFilter getFilterType() {
        return mFilterType;
    }

    /**
     * Compares position by position, so the same scenes in a different order do not match. A null
     * on either side returns false.
     */
    public boolean sameSelectionsAs(List<SceneSelection> selections) {
        if (mSceneSelectionList == null || selections == null || mSceneSelectionList.size() != selections.size()) {
            return false;
        }

        for (int i = 0; i < mSceneSelectionList.size(); i++) {
            if (!mSceneSelectionList.get(i).isSameAs(selections.get(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Decides where the scene list comes from. An old selection blob is converted first; an
     * existing list is merged with the group's items when possible; otherwise sorted mode selects
     * every item and the other modes run automatic selection.
     */
    private void obtainSceneSelection2(RealTimesGroup timesGroup, ContentResolver contentResolver) {
        long start = SystemClock.elapsedRealtime();

        try {
            updateProgress2(0, 0.0F);

            // If a blob and a list both exist, the list wins and the blob is discarded. If only
            // the blob exists, it is converted into a new list, which the merge below then
            // processes.
            if (hasSelectedItemInfoBlob(timesGroup)) {
                if (hasSceneSelections()) {
                    RtLog2.error("RP-RealTimes", "Invalid state - both old content selection list and scene selection list exist");
                    timesGroup.clearOldContentSelectionBlob();
                } else {
                    convertOldSelections(timesGroup);
                }
            }

            // reuse the saved selection list if it can be merged with the items of the group
            if (hasSceneSelections()) {
                // When the merge returns false it has already discarded the list and moved the
                // seed to 2 or 3, so execution continues into automatic selection.
                if (mergeWithGroupItems(timesGroup)) {
                    RtLog2.debug("RP-RealTimes", "Reusing exising scene selection list");
                    return;
                }
            }

            // Manual mode is only logged here. Selection still proceeds: seed 0 is not sorted
            // mode, so it runs automatic selection.
            if (isManualSelection()) {
                RtLog2.error("RP-RealTimes", "Invalid state - manual selection mode, no scene selection, no content selection");
            }

            if (isSortedOrder()) {
                performFullSelection(timesGroup); // use all items in default sort order
            } else {
                autoSelectScenes(timesGroup, contentResolver); // autoselect
            }
        } finally {
            RtLog2.debug("RP-RealTimes", "Story preparation duration - obtainSceneSelection(): " + (SystemClock.elapsedRealtime() - start));
        }
    }

    /**
     * Sorted order and manual selection are the two fixed modes. Every seed of 2 or more is
     * treated as random.
     */
    private boolean isSortedOrder() {
        return mRandomSeed == 1;
    }

    private boolean isManualSelection() {
        return mRandomSeed == 0;
    }

    public void setIncludePostroll(boolean includePostroll) {
        mIncludePostroll = includePostroll;
    }

    private boolean hasSelectedItemInfoBlob(RealTimesGroup timesGroup) {
        return timesGroup.getValueForBlobProperty(RealTimesGroup.PROPERTY_SELECTED_ITEM_INFO) != null;
    }

    /**
     * Reads the serialized blob as an int version that is ignored, an int count, then count pairs
     * of GPID and checked flag. Each GPID is matched against the best segments built from the
     * group's items, and GPIDs with no segment are dropped. On any error the list is set to null
     * and false is returned; the blob is cleared either way.
     */
    private boolean convertOldSelections(RealTimesGroup timesGroup) {
        RtLog2.debug("RP-RealTimes", "Converting old content selection list");
        mSceneSelectionList = new ArrayList<SceneSelection>();
        byte[] blob = timesGroup.getValueForBlobProperty(RealTimesGroup.PROPERTY_SELECTED_ITEM_INFO);
        Map<String, Segment> cache = mapSegmentsByGpid(extractBestSegments(timesGroup.getItems()));
        ObjectInputStream in = null;

        try {
            in = new ObjectInputStream(new ByteArrayInputStream(blob));
            in.readInt(); // version
            int count = in.readInt();

            for (int i = 0; i < count; ++i) {
                String gpid = in.readUTF();
                boolean checked = in.readBoolean();
                // Only one segment per GPID is available here because mapSegmentsByGpid keeps the
                // last segment seen for each GPID.
                Segment segment = cache.get(gpid);
                if (segment != null) {
                    mSceneSelectionList.add(new SceneSelection(segment, checked));
                }
            }
        } catch (Exception e) {
            RtLog2.errorWithCause("RP-RealTimes", e.getMessage(), e);
            mSceneSelectionList = null;
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
            // the blob is always cleared, whether or not the conversion succeeded
            RtLog2.debug("RP-RealTimes", "Clearing old content selection list");
            timesGroup.clearOldContentSelectionBlob();
        }
        return true;
    }

    /**
     * If several segments share a GPID, the later one replaces the earlier, so the map holds one
     * segment per item.
     */
    private Map<String, Segment> mapSegmentsByGpid(Collection<Segment> list) {
        Map<String, Segment> map = new HashMap<String, Segment>();
        for (Segment segment : list) {
            map.put(segment.getMediaItemGPID(), segment);
        }
        return map;
    }

    /**
     * Looks up the media items for saved segments whose items are no longer in the group, blocking
     * the caller until the asynchronous query answers. Found items are attached to their segments
     * and added to the group. Segments with no result are put in mFailedSegments and mark the
     * cache as incomplete, which disables the composition. Requires mFailedSegments to exist,
     * which mergeWithGroupItems ensures.
     */
    private void addMediaItemsFromLibrary(final List<Segment> selectedList, final RealTimesGroup timesGroup) {
        if (selectedList.size() == 0) {
            return; // nothing to do
        }

        List<String> gpidList = new ArrayList<String>();

        for (Segment segment : selectedList) {
            gpidList.add(segment.getMediaItemGPID());
        }

        List<String> deviceGpidList = new ArrayList<String>();
        // The query is restricted to the two devices returned by these flag lookups.
        deviceGpidList.add(DeviceManager.getInstance().findDeviceByFlags(8).getDeviceId());
        deviceGpidList.add(DeviceManager.getInstance().findDeviceByFlags(33795).getDeviceId());

        MediaPropertyQuery query = MediaPropertyQuery.forGlobalAndDeviceLists(gpidList, deviceGpidList, null);

        // A latch with count 1 turns the callback into a blocking call. The callback counts it
        // down in its finally block, so the wait also ends when the result handling throws.
        final CountDownLatch countDownLatch = new CountDownLatch(1);

        MediaLibrary.getInstance().queryAsyncAll(query, new MediaQueryCallback<MediaItem>() {

            @Override
            public void onQueryComplete(MediaLibrary library, MediaPropertyQuery query, List<MediaItem> resultList, Exception exception) {
                try {
                    Map<String, MediaItem> mediaItems = new HashMap<String, MediaItem>();

                    // first pass: collect local items
                    for (MediaItem item : resultList) {
                        // Local copies are collected first so that, when a GPID has both a local
                        // and a remote result, the local one wins.
                        if (item.isOnLocalDevice()) {
                            mediaItems.put(item.getGlobalPersistentID(), item);
                        }
                    }

                    // second pass: collect non-local items, i.e. items not yet found using local GPID
                    for (MediaItem item : resultList) {
                        // Remote items are added only for GPIDs that no local item has already
                        // claimed.
                        if (!item.isOnLocalDevice() && !mediaItems.containsKey(item.getGlobalPersistentID())) {
                            mediaItems.put(item.getGlobalPersistentID(), item);
                        }
                    }

                    // Every segment without a result is recorded as failed.
                    // getActiveSceneSelections will hide it and the composition will be disabled.
                    for (Segment segment : selectedList) {
                        MediaItem item = mediaItems.get(segment.getMediaItemGPID());
                        if (item != null) {
                            segment.attachMediaItem(item);
                        } else {
                            mFailedSegments.add(segment);
                            mCacheComplete = false;
                        }
                    }

                    // Adds every found item to the group, not only the ones matched to a segment.
                    for (MediaItem item : mediaItems.values()) {
                        timesGroup.addMediaItem(item);
                    }

                } catch (Exception e) {
                    // Any error while handling the result also marks the cache as incomplete,
                    // without recording particular failed segments.
                    mCacheComplete = false;
                } finally {
                    countDownLatch.countDown();
                }
            }

        });

        try {
            // If the wait is interrupted, the method returns without waiting for the query.
            countDownLatch.await();
        } catch (InterruptedException e) {
        }

    }

    /**
     * Selected and user-created scenes are always kept. An unselected scene is kept only if, at
     * that point, it is the last remaining use of its GPID. Example: GPID A unselected three
     * times, with a count of 3, skips twice and keeps the third. With A once selected and once
     * unselected, the selected one does not decrement the count, so the unselected one sees 2 and
     * is dropped.
     */
    private List<SceneSelection> removeDuplicateSelections(List<SceneSelection> allSelections) {
        List<SceneSelection> selections = new ArrayList<SceneSelection>();
        Map<String, Integer> segmentCounts = countSegmentUses(allSelections);

        for (SceneSelection selection : allSelections) {
            if (selection.isSelected() || selection.getSegment().isUserCreated()) {
                selections.add(selection);
            } else {
                int useCount = segmentCounts.get(selection.getSegment().getMediaItemGPID());

                if (useCount == 1) {
                    selections.add(selection);
                }

                int newCount = useCount - 1;
                segmentCounts.put(selection.getSegment().getMediaItemGPID(), newCount);
            }
        }
        return selections;
    }

    /**
     * Counts how many selections refer to each media item GPID, including both selected and
     * unselected selections.
     */
    private Map<String, Integer> countSegmentUses(List<SceneSelection> selections) {
        Map<String, Integer> counts = new HashMap<String, Integer>();

        for (SceneSelection selection : selections) {
            Integer count = counts.get(selection.getSegment().getMediaItemGPID());
            if (count == null) {
                count = 0;
            }
            counts.put(selection.getSegment().getMediaItemGPID(), count + 1);
        }

        return counts;
    }

    /**
     * Keeps the user-created segments of the current list for the next automatic selection, where
     * autoSelectScenes takes them back through takePendingSegments. It then discards the list so
     * that hasSceneSelections becomes false.
     */
    private void stashPhotoSegments() {
        if (mSceneSelectionList != null) {
            mPendingSegments = new ArrayList<Segment>();

            for (SceneSelection selection : mSceneSelectionList) {
                if (selection.getSegment().isUserCreated()) {
                    mPendingSegments.add(selection.getSegment());
                }
            }
        }

        mSceneSelectionList = null;
    }

    private Map<String, MediaItem> mapItemsByGpid(Collection<MediaItem> items) {
        Map<String, MediaItem> selections = new HashMap<String, MediaItem>();

        for (MediaItem item : items) {
            selections.put(item.getGlobalPersistentID(), item);
        }

        return selections;
    }

    /**
     * Step 3 always reports 1.0, and updateProgress2 never throttles a value of 1.0, so the final
     * update always reaches the listener.
     */
    private void applyFullProgress() {
        updateProgress2(3, 1.0F);
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public void setBackgroundItemGpid(String itemGpid) {
        mBackgroundItemGPID = itemGpid;
    }

    public void setBackgroundItemStartTime(long itemStartTime) {
        mBackgroundItemStartTime = itemStartTime;
    }

    /**
     * Reattaches the group's current media items to the saved selections. Selections whose item
     * left the group are dropped for unsaved stories but kept for saved ones, and are then looked
     * up in the library. Items the list does not cover are added as new selected scenes. Returns
     * false, and discards the list, for an unsaved story in random mode whose items changed.
     */
    private boolean mergeWithGroupItems(RealTimesGroup timesGroup) {
        Map<String, MediaItem> items = mapItemsByGpid(timesGroup.getItems());
        Set<String> selectedGpids = new HashSet<String>();
        List<Segment> missingSegments = new ArrayList<Segment>();
        List<SceneSelection> selections = new ArrayList<SceneSelection>(); // new list of scene selections

        for (SceneSelection selection : mSceneSelectionList) {
            MediaItem item = items.get(selection.getSegment().getMediaItemGPID());
            if (item != null) { // still in the list
                selection.getSegment().attachMediaItem(item);
                selectedGpids.add(item.getGlobalPersistentID());
                selections.add(selection);
            } else {
                missingSegments.add(selection.getSegment());
                // Saved stories keep scenes even when the group no longer holds their item, so
                // that addMediaItemsFromLibrary can try to recover them.
                if (timesGroup.isSavedStory()) {
                    selections.add(selection);
                }
            }
        }

        if (mFailedSegments == null) {
            mFailedSegments = new HashSet<Segment>();
        }

        mFailedSegments.clear();

        // After this, the map holds only the group's items that no existing selection refers to.
        items.keySet().removeAll(selectedGpids); // remove items that were also in selection list from items map

        // The story counts as changed when any saved scene lost its item or any item is new to the
        // list.
        boolean hasNewItems = (missingSegments.size() > 0) || (items.size() > 0);

        // unsaved stories in random mode are selected again when items changed
        if (!timesGroup.isSavedStory() && (mRandomSeed >= 2) && hasNewItems) {
            // Stashing before the seed changes keeps the user's own segments, and advancing moves
            // the seed to 2 or 3 so the reselection uses a seed that still has the same parity.
            stashPhotoSegments();
            advanceRandomSeed();
            return false;
        } else {
            if (timesGroup.isSavedStory()) {
                // Only missing saved segments are looked up. For unsaved stories in manual or
                // sorted mode, missing scenes are simply dropped.
                addMediaItemsFromLibrary(missingSegments, timesGroup);
            }

            // add remaining items to selection list
            Collection<Segment> newSegments = extractBestSegments(items.values());
            // New items get one selected scene each, since mapping by GPID keeps a single segment
            // per item.
            Map<String, Segment> uniqueSegments = mapSegmentsByGpid(newSegments);

            for (Segment segment : uniqueSegments.values()) {
                selections.add(new SceneSelection(segment, true));
            }

            // In sorted mode the merged list, including the new scenes, is re-sorted by media
            // timestamp. In other modes new scenes are appended at the end.
            if (mRandomSeed == 1) {
                sortSelections(selections);
            }

            mSceneSelectionList = selections;
        }

        return true;
    }

    /**
     * Dummy compositions produce no timing logs.
     */
    private void logStep(String message, long millis) {
        if (mGenerateDummyComposition) {
            return;
        }
        RtLog2.logTime(message, millis);
    }

    /**
     * Checks that every scene with a GPID has a media item attached, first attaching one from the
     * given list by GPID if needed, and that the asset cache already holds a file for it. Scenes
     * without a GPID are skipped. A null list returns false, while an empty list returns true.
     */
    private boolean matchesMediaItems(List<MediaItem> items) {
        if (mSceneSelectionList != null) {
            for (SceneSelection selection : mSceneSelectionList) {
                Segment segment = selection.getSegment();
                MediaItem item = segment.getMediaItem();

                if (segment.mMediaItemGPID == null) {
                    continue;
                }

                if (item == null) {
                    for (MediaItem item2 : items) {
                        String gpid = item2.getGlobalPersistentID();
                        if (gpid.equals(segment.mMediaItemGPID)) {
                            segment.attachMediaItem(item2);
                            break;
                        }
                    }
                }

                if (segment.getMediaItem() == null) { // no item - definitely not there
                    return false;
                }

                AssetCacheManager cache = AssetCacheManager.getInstance();
                if (cache.getCachedFile(segment) == null) { // no cache - not ready
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public void setGenerateDummyComposition(boolean dummy) {
        mGenerateDummyComposition = dummy;
    }

    private void clearThrowable() {
        mAcmThrowable = null;
    }

    public void setPreparing(boolean preparing) {
        mPreparing = preparing;
    }

    public void setLoaded(boolean loaded) {
        mLoaded = loaded;
    }

    /**
     * Adds 40 for every photo that is on the local device. Photos not on the device add nothing.
     */
    private long estimatePhotoCaching(List<MediaItem> allItems) {
        long downloadTime = 0L;

        for (MediaItem item : allItems) {
            if (item.isPhoto() && item.isOnLocalDevice()) {
                downloadTime += 40L;
            }
        }

        return downloadTime;
    }

    /**
     * Every video adds 1/10 of a unit, and each local video that is not yet cached adds its
     * playback duration times 1000, divided by 6000. Example: 20 videos, two of them local and
     * uncached with a duration of 30 each, gives 20/10 + 60000/6000 = 2 + 10 = 12. Both divisions
     * are integer divisions.
     */
    private long estimateAnalysisTime(List<MediaItem> videoItems) {
        long duration = 0L;
        int itemCount = 0;

        for (MediaItem item : videoItems) {
            itemCount++;
            if (item.isOnLocalDevice()) {
                if (!ItemCacheRegistry.getInstance().isCached(item.getGlobalPersistentID())) {
                    duration += (long) (item.getPlaybackDuration() * 1000.0);
                }
            }
        }

        return (itemCount / 10) + (duration / 6000L);
    }

    public void setRandomSeed(long seed) {
        mRandomSeed = seed;
    }

    /**
     * Keeps the seed's parity while moving it into the random range: 0 or 2 or 4 become 2, and 1
     * or 3 or 7 become 3. Parity is what decides later whether scenes are shuffled or sorted.
     */
    private void advanceRandomSeed() {
        mRandomSeed = (mRandomSeed % 2) + 2;
    }

    /**
     * Requires a non-null scene list. Returns a fresh list of selected, available segments in list
     * order; adjustSceneDurations may remove items from that list without touching the selections.
     */
    private List<Segment> getSelectedSegments() {
        List<Segment> selectedSegments = new ArrayList<Segment>();

        for (SceneSelection selection : mSceneSelectionList) {
            if (selection.isSelected() && selection.isAvailable()) {
                selectedSegments.add(selection.getSegment());
            }
        }

        return selectedSegments;
    }

    /**
     * Contributes the audio segment only when the audio comes from a video, because that is the
     * only audio kind that has to go through the asset cache. prepareAudio must have run first.
     */
    private List<Segment> getAudioSegments() {
        List<Segment> audioSegments = new ArrayList<Segment>();

        if (mAudioAssetType == AudioAssetType.ASSET_TYPE_VIDEO) {
            audioSegments.add(mAudioSegment);
        }

        return audioSegments;
    }

    /**
     * Adds the video analysis estimate to the asset cache's byte estimate for all items, using the
     * same constants as initProgressWeights. For video audio, an audio segment is built the same
     * way prepareAudio builds one, so its size is included.
     */
    public long computeCachingDuration(List<MediaItem> allItems, int inputWidth) {
        long duration = estimateAnalysisTime(allItems);
        AudioSegment audioSegment = null;
        MediaItem audioSource = null;
        // An ext scheme marks video audio inside the given items. The loop keeps the last video
        // whose GPID matches.
        boolean isAudioExternal = new URL(mAudioGpid).getScheme().equals("ext");

        if (isAudioExternal) {
            for (MediaItem curItem : allItems) {
                if (curItem.isVideo() && curItem.getGlobalPersistentID().equals(mAudioGpid)) {
                    audioSource = curItem;
                }
            }
        } else {
            audioSource = RealTimesMediaItems.resolveMediaItem(mAudioGpid, mAudioAssetType);
        }

        // Example: a playback duration of 60 gives 60000. With a target of 30000 the requested
        // length is capped at 30000, and with a target of 0 or less the full 60000 is kept.
        if (mAudioAssetType == AudioAssetType.ASSET_TYPE_VIDEO) {
            long audioDuration = (long) audioSource.getPlaybackDuration() * 1000L;
            long requestedDuration = audioDuration;
            if (mTargetDuration > 0 && audioDuration > mTargetDuration) {
                requestedDuration = mTargetDuration;
            }
            audioSegment
                = new AudioSegment(audioSource, mAudioStartTime, requestedDuration, requestedDuration);
        }

        AssetCacheManager acm = AssetCacheManager.getInstance();
        return duration + acm.estimateTotalBytes(allItems, audioSegment, mTargetDuration, 4420L, 5000L, 5000L,
            getTranscoderProfile());
    }

    /**
     * Items that are neither video nor photo go into neither list, so every caller ignores them.
     */
    private void partitionVideosPhotos(Collection<MediaItem> inListItems, Collection<MediaItem> videoItems, Collection<MediaItem> photoItems) {
        for (MediaItem item : inListItems) {
            if (item.isVideo()) {
                videoItems.add(item);
            } else if (item.isPhoto()) {
                photoItems.add(item);
            }
        }
    }

    /**
     * Merges the two lists while keeping their mix even. A video is taken whenever videopos *
     * photoCount <= photopos * videoCount. Example: 2 videos and 4 photos give V P P V P P. When
     * one list runs out, the rest of the other follows, and an empty video list yields the photos
     * in order.
     */
    private void interleaveSegments(List<Segment> outList, List<? extends Segment> videoSegments, List<? extends Segment> photoSegments) {
        int videopos = 0;
        int photopos = 0;
        // iterate over both lists, aiming to keep ratio between the two the same
        while ((videopos < videoSegments.size()) || (photopos < photoSegments.size())) {
            // The products compare the fraction of each list already used without division. Once
            // all videos are used the test can only pass when all photos are used too, so indexing
            // past the end cannot happen.
            if (videoSegments.size() > 0 && (videopos * photoSegments.size()) <= (photopos * videoSegments.size())) {
                // more videos - add a video
                outList.add(videoSegments.get(videopos++));
            } else {
                // more photos or no videos
                outList.add(photoSegments.get(photopos++));
            }
        }
    }

    private void markAllSelected(List<SceneSelection> selections) {
        for (SceneSelection selection : selections) {
            selection.setSelected(true);
        }
    }

    /**
     * Sorts in place by media timestamp. Since the sort is stable, ties keep their previous order.
     */
    private void sortSelections(List<SceneSelection> selections) {
        Collections.sort(selections, SELECTION_COMPARATOR);
    }

    /**
     * Replaces the list with one selected scene per best segment of the group's items: the
     * segments from the video builder followed by one per photo.
     */
    private void selectAllItems(RealTimesGroup timesGroup) {
        mSceneSelectionList = new ArrayList<SceneSelection>();

        for (Segment segment : extractBestSegments(timesGroup.getItems())) {
            SceneSelection selection = new SceneSelection(segment, true);
            mSceneSelectionList.add(selection);
        }
    }

    /**
     * The default for sorted mode (seed 1). Every segment of the group is selected and ordered by
     * media timestamp.
     */
    private void performFullSelection(RealTimesGroup timesGroup) {
        RtLog2.debug("RP-RealTimes", "Doing full selection");
        selectAllItems(timesGroup);
        sortSelections(mSceneSelectionList);
        markAllSelected(mSceneSelectionList);
    }

    /**
     * Uses the transcoding profile matching the asset cache's save quality setting, so caching,
     * estimates and the composition use the same profile.
     */
    private HelixVideoTranscoder.Profile getTranscoderProfile() {
        return HelixVideoTranscoder.Profile.fromOrdinal(AssetCacheManager.getSaveQualityProfile());
    }

    /**
     * Analyses the group's items, mixes in the user-created segments kept by stashPhotoSegments,
     * and picks candidates until the target duration is reached. It then builds selections that
     * also cover uncovered photos, marks the picked ones and removes redundant unselected
     * duplicates.
     */
    private void autoSelectScenes(RealTimesGroup group, ContentResolver resolver) {
        RtLog2.debug("RP-RealTimes", "Doing auto selection");
        List<Segment> autoSegments = new ArrayList<Segment>();
        List<Segment> autoSelected = runAutoAnalysis(group.getItems(), group.getFlags(), resolver);
        List<Segment> manualSelected = takePendingSegments();
        interleaveSegments(autoSegments, autoSelected, manualSelected);
        Set<Segment> selected = selectSegmentsWithinDuration(autoSegments);
        List<SceneSelection> allSelections = buildSceneSelections(autoSegments, group.getItems());
        markSelected(allSelections, selected);
        mSceneSelectionList = removeDuplicateSelections(allSelections);
    }

    /**
     * The three onProgress overrides map each source to a fixed stage: video builder to 0, photo
     * planner to 1, asset cache to 2. The reported fraction is scaled by that stage's weight.
     */
    @Override
    public void onProgress(AssetCacheManager manager, float progress) {
        updateProgress2(2, progress);
    }

    @Override
    public void onProgress(VideoSegmentBuilder builder, float progress) {
        updateProgress2(0, progress);
    }

    @Override
    public void onProgress(PhotoSegmentPlanner planner, float progress) {
        updateProgress2(1, progress);
    }

    public int getCompletionCount() {
        return mCompletionCount;
    }

    @Override
    public String toString() {
        String audio = "  audio: " + mAudioGpid;
        String narrative = "  narrative: " + mVoiceNarrationGpid;
        String audioFromVideo = "  audio_from_video: " + mAudioFromVideoGpid;
        String transition = "  transition: " + mRealTransitionType;
        String filter = "  filter: " + mFilterType;
        return "Theme = {" + audio + narrative + audioFromVideo + transition + filter + "};";
    }

    public String getAudioGpid() {
        return mAudioGpid;
    }

    public AudioAssetType getAudioAssetType() {
        return mAudioAssetType;
    }

    public String getAudioFromVideoGpid() {
        return mAudioFromVideoGpid;
    }

    public int getAudioStartTime() {
        return mAudioStartTime;
    }

    /**
     * Always returns a new list. It leaves out scenes without a segment and scenes whose segment
     * failed the library lookup in the last merge.
     */
    public List<SceneSelection> getActiveSceneSelections() {
        if (mSceneSelectionList == null) {
            return new ArrayList<SceneSelection>();
        }
        List<SceneSelection> selections = new ArrayList<SceneSelection>();
        for (SceneSelection selection : mSceneSelectionList) {
            Segment segment = selection.getSegment();
            if (segment != null && (mFailedSegments == null || !mFailedSegments.contains(segment))) {
                selections.add(selection);
            }
        }
        return selections;
    }

    public static List<String> getFeaturedTrackGpids() {
        if (sFeaturedTrackGpids == null) {
            sFeaturedTrackGpids = AppConfigHolder.getAppConfig().getFeaturedTrackGpids();
        }
        return sFeaturedTrackGpids;
    }

    public static List<String> getBundledTrackGpids() {
        if (sBundledTrackGpids == null) {
            sBundledTrackGpids = AppConfigHolder.getAppConfig().getBundledTrackGpids();
        }
        return sBundledTrackGpids;
    }

    public static long getDefaultTargetDuration() {
        return AppConfigHolder.getAppConfig().getDefaultTargetDuration();
    }

    public static long getMaxTargetDuration() {
        return 45000L;
    }

    /**
     * Only applies in random mode. When at least 3 available scenes are selected, every
     * unavailable scene is deselected; with fewer, unavailable scenes keep their flag. Example: 4
     * available selected scenes and 2 unavailable ones leaves only the 4 selected.
     */
    private void deselectExcessScenes() {
        if (getRandomSeed() < 2L) { // ignore manual mode and sorted mode
            return;
        }
        List<SceneSelection> poppedList = new ArrayList<SceneSelection>();
        int selectedCount = 0;

        for (SceneSelection selection : mSceneSelectionList) {
            if (selection.isAvailable()) {
                if (selection.isSelected()) {
                    selectedCount++;
                }
            } else {
                poppedList.add(selection);
            }
        }

        if (selectedCount >= 3) {
            for (SceneSelection selection : poppedList) {
                selection.setSelected(false);
            }
        }
    }

    /**
     * Forces the next getter calls to read the four lists from the app config again.
     */
    public static void clearCachedLists() {
        sFeaturedTrackGpids = null;
        sRandomSeekOptions = null;
        sDefaultAudioGPIDs = null;
        sBundledTrackGpids = null;
    }

    /**
     * Trimming needs a non-zero target, a non-zero minimum scene length and the equal-length flag
     * all at once.
     */
    private boolean shouldTrimScenes() {
        return mTargetDuration != 0 && mMinSceneDuration != 0 && mTrimStoryToEqualScenesLength;
    }

    /**
     * Only sets flags to true. Scenes not in the set keep their current flag, which is false for
     * everything built by buildSceneSelections.
     */
    private void markSelected(List<SceneSelection> allSelections, Set<Segment> selected) {
        for (SceneSelection selection : allSelections) {
            if (selected.contains(selection.getSegment())) {
                selection.setSelected(true);
            }
        }
    }

    /**
     * The post-roll is a 960 x 540 video from the configured URL, whose length and requested
     * length both equal getPostrollDuration.
     */
    private Segment createPostrollSegment(long timestampUs) {
        URL url = AppConfigHolder.getAppConfig().getPostrollUrl();
        return new VideoSegment(url, 960, 540, timestampUs, getPostrollDuration(), getPostrollDuration());
    }

    /**
     * Dummy compositions get a blank photo segment of the pre-roll length. Otherwise the stored
     * background scene is looked up; if it is gone, a random scene is picked and remembered by
     * GPID and start time, so later runs reuse the same background. The title card is then
     * rendered over it.
     */
    private Segment createPreRollSegment() {
        if (mGenerateDummyComposition) { // don't need to render, we won't be using it on dummy comp
            return new PhotoSegment(null, 0, 0, getPrerollDuration());
        }
        long start = RtLog2.now();
        SceneSelection selection = findSelection(mBackgroundItemGPID, mBackgroundItemStartTime);
        if (selection == null) {
            selection = pickRandomSelection();
            Segment segment = (selection != null) ? selection.getSegment() : null;
            mBackgroundItemGPID = (segment != null) ? segment.getMediaItemGPID() : null;
            mBackgroundItemStartTime = (segment != null) ? segment.getSourceStartTime() : 0L;
            // A newly picked background also resets the color to the default. When no scene is
            // available the GPID becomes null and the card is rendered without an image.
            mBackgroundColor = DEFAULT_BACKGROUND_COLOR;
        }
        URL url = getSelectionUrl(selection);
        Segment segment = buildPhotoSegment(url);
        logStep("  Creating pre-roll segment", start);
        return segment;
    }

    /**
     * Delegates to SceneSelectionPicker for any non-empty list, selected or not. Returns null when
     * there is no list or it is empty.
     */
    private SceneSelection pickRandomSelection() {
        List<SceneSelection> selections = getSceneSelections();
        if (selections != null && !selections.isEmpty()) {
            SceneSelectionPicker picker = new SceneSelectionPicker(selections);
            return picker.select();
        }
        return null;
    }

    /**
     * Non-real media and a null selection yield null. For real media, the thumbnail is preferred
     * when one exists and the config enables poster URLs; otherwise the segment's own URL is used.
     */
    private URL getSelectionUrl(SceneSelection selection) {
        URL url = null;
        if (selection != null) {
            Segment segment = selection.getSegment();

            if ((segment != null) && segment.isRealMedia()) {
                // determine which of the URLs to use
                if ((segment.getThumbnailUrl() != null) && AppConfigHolder.getAppConfig().usePosterUrls()) {
                    url = selection.getSegment().getThumbnailUrl();
                } else {
                    url = selection.getSegment().getUrl();
                }
            }
        }
        return url;
    }

    /**
     * Returns the first real-media scene whose start time and GPID both match exactly. A null GPID
     * or an empty list returns null.
     */
    private SceneSelection findSelection(String itemGPID, long itemStartTime) {
        if (itemGPID == null) {
            return null;
        }

        List<SceneSelection> selections = getSceneSelections();
        if (selections != null && !selections.isEmpty()) {
            for (SceneSelection selection : selections) {
                Segment segment = selection.getSegment();
                if (segment.isRealMedia() && itemStartTime == segment.getSourceStartTime() && itemGPID.compareTo(segment.getMediaItemGPID()) == 0) {
                    return selection;
                }
            }
        }
        return null;
    }

    /**
     * Returns null if rendering yields nothing, and passes on any error it throws. The title card is always rendered at 896
     * x 504.
     */
    private Segment buildPhotoSegment(URL imageUrl) {
        // The card size is set explicitly, and the segment takes its size from the renderer after
        // rendering, so it matches the saved image.
        Segment segment = null;

        try {
            StoryThumbnailRenderer renderer = new StoryThumbnailRenderer(imageUrl, mPresentationTitle, mPresentationDescription, titleAlignment, titleFontId,
                mBackgroundColor);

            renderer.setWidth(896);
            renderer.setHeight(504);

            if (renderer.render() != null) {
                URL url = renderer.saveAsPreroll();
                segment = new PhotoSegment(url, renderer.getWidth(), renderer.getHeight(), getPrerollDuration());
            }
        } catch (Exception e) {
            // Wrapping turns checked rendering errors into an unchecked exception, which stops
            // composeAsync and reaches the callback through failComposition.
            throw new RuntimeException(e);
        }

        return segment;
    }

    /**
     * The first segment starts with a fade of the pre-roll length when scenes are trimmed to equal
     * length, and 500 otherwise. Each later segment gets a cut, or a 1000 blend with its
     * predecessor. For any other transition type no instruction is made, so that segment is left
     * out of the list.
     */
    private List<SegmentInstruction> buildInstructions(List<Segment> segments) {
        List<SegmentInstruction> instructions = new ArrayList<SegmentInstruction>();

        for (int i = 0; i < segments.size(); ++i) {
            SegmentInstruction instruction = null;

            if (i == 0) {
                // first segment
                if (mTrimStoryToEqualScenesLength) {
                    instruction = SegmentInstruction.forFirstSegment(segments.get(i), getPrerollDuration());
                } else {
                    instruction = SegmentInstruction.forFirstSegment(segments.get(i), 500L);
                }
            } else {
                if (mTransitionType == RealTimesTransition.CUT) {
                    instruction = SegmentInstruction.cut(segments.get(i));
                } else if (mTransitionType == RealTimesTransition.BLEND) {
                    instruction = SegmentInstruction.blend(segments.get(i - 1), segments.get(i), 1000L);
                }
            }

            if (instruction != null) {
                instructions.add(instruction);
            }
        }

        return instructions;
    }

    /**
     * Compares GPID sets, so order and duplicates are ignored. A null scene list counts as empty,
     * which matches only an empty group.
     */
    public boolean sameItemsAsGroup(RealTimesGroup timesGroup) {
        Set<String> selectionGpids = new HashSet<String>();

        if (mSceneSelectionList != null) {
            for (SceneSelection selection : mSceneSelectionList) {
                selectionGpids.add(selection.getSegment().getMediaItemGPID());
            }
        }

        Set<String> groupGpids = new HashSet<String>();

        for (MediaItem item : timesGroup.getItems()) {
            groupGpids.add(item.getGlobalPersistentID());
        }
        return selectionGpids.equals(groupGpids);
    }

    /**
     * Maps a stage and its own 0 to 1 fraction onto overall progress. Example: weights 0.1, 0.5
     * and 0.4 with step 2 at 0.5 give 0.1 + 0.5 + 0.4 * 0.5 = 0.8. An unknown step repeats the
     * current value.
     */
    private void updateProgress2(int step, float weight) {
        try {
            // rough progress estimation
            float progress;
            switch (step) { // cover 0 to 100%, scaled by the different step weights
                case 0:
                    progress = mVideoAnalysisProgressWeight * weight;
                    break;
                case 1:
                    progress = mVideoAnalysisProgressWeight + mPhotoAnalysisProgressWeight * weight;
                    break;
                case 2:
                    progress = mVideoAnalysisProgressWeight + mPhotoAnalysisProgressWeight + mCachingProgresssWeight * weight;
                    break;
                case 3:
                    progress = 1.0F;
                    break;
                default:
                    progress = mCurrentProgress;
            }

            long time = SystemClock.elapsedRealtime();
            // only do quick updates every 100 msecs
            if (((time - mLastProgressUpdateTime) >= 100) || (progress == 1.0F)) { // always report the final update
                mCurrentProgress = progress;
                mLastProgressUpdateTime = time;

                RtLog2.debug("RP-RealTimes", "updateProgress(" + step + ", " + mCurrentProgress + ") -> avw: " + mVideoAnalysisProgressWeight + "-> apw: "
                             + mPhotoAnalysisProgressWeight + ", cw: " + mCachingProgresssWeight + ", p: " + weight);

                if (mProgressListener != null) {
                    mProgressListener.onProgressUpdate(this, step, mCurrentProgress);
                }
            }
        } catch (Exception oops) {
            // progress updates are best effort
        }
    }

    /**
     * Called only on success. It passes the cache error along with the composition and clears it,
     * so the same error is not reported twice.
     */
    private void finishComposition(CompositionCallback callback) {
        mCompletionCount++;
        Throwable throwable = mAcmThrowable;
        mAcmThrowable = null;
        callback.onCompositionFinished(this, mComposition, throwable);
    }

    /**
     * Reports the exception with a null composition. The completion count is not incremented.
     */
    private void failComposition(CompositionCallback callback, Exception e) {
        callback.onCompositionFinished(this, null, e);
    }

    /**
     * Builds the segment sequence: the pre-roll card, the selected scenes (trimmed to equal length
     * when shouldTrimScenes holds) and the optional post-roll. It turns them into instructions and
     * has CompositionBuilder produce the composition with the prepared audio.
     */
    private void makeComposition2(Activity activity) {
        long start = SystemClock.elapsedRealtime();

        List<Segment> segments = new ArrayList<Segment>();

        // A pre-roll segment is always added. Excluding the pre-roll only shortens it to 1000
        // through getPrerollDuration.
        segments.add(createPreRollSegment());
        segments.addAll(shouldTrimScenes() ? adjustSceneDurations(getSelectedSegments()) : getSelectedSegments());

        if (mIncludePostroll) {
            segments.add(createPostrollSegment(mPostrollStartTime));
        }

        List<SegmentInstruction> instructions = buildInstructions(segments);
        CompositionBuilder compBuilder = new CompositionBuilder(getTranscoderProfile(), mFilterType);

        // A fixed length is requested only in random mode. Manual and sorted stories pass -1 and
        // follow the length of their scenes.
        mComposition = compBuilder.build(instructions, null, (mRandomSeed >= 2) ? mTargetDuration : -1L, mAudioSegment, mAudioAssetType, activity);
        // A composition whose items could not all be resolved is built but marked as not enabled.
        mComposition.setEnabled(mCacheComplete);

        // The seed modulo 4 chooses a transition variant. For example, seed 6 gives variant 2.
        mComposition.addTransition(mRealTransitionType, (int) (mRandomSeed % 4L));
        mCompositionDuration = (mComposition != null) ? mComposition.getMaxTrackLayer() : -1L;

        RtLog2.debug("RP-RealTimes", "Story preparation duration - makeComposition(): " + (SystemClock.elapsedRealtime() - start));
    }

    /**
     * Sends the selected scenes and any video-audio segment to the shared asset cache and blocks
     * until it signals completion. Progress arrives through onProgress as stage 2. Dummy
     * compositions skip this step.
     */
    private void prepareAssetCache() {
        if (mGenerateDummyComposition) {
            return;
        }

        long start = SystemClock.elapsedRealtime();
        List<Segment> segments = new ArrayList<Segment>();

        segments.addAll(getSelectedSegments());
        segments.addAll(getAudioSegments());

        final CountDownLatch signal = new CountDownLatch(1);
        mAcmThrowable = null;
        // A fresh Throwable serves only as a holder that the callback can fill through initCause.
        // After the wait, a non-null cause is moved into mAcmThrowable, so the run continues and
        // finishComposition reports the error with the composition.
        final Throwable acmPreparationThrowable = new Throwable();
        AssetCacheManager acm = AssetCacheManager.getInstance();

        acm.prepareAssets(segments, getTranscoderProfile(), this, new AssetCacheManager.PrepareCompletionListener() {

            @Override
            public void onPrepared(AssetCacheManager manager, List<Segment> segments, boolean missingFreeSpace, Throwable exception) {
                if (exception != null) {
                    RtLog2.error("RP-RealTimes", "Error has occured during ACM prep!");
                    acmPreparationThrowable.initCause(exception);
                }
                signal.countDown();
            }
        });

        try {
            signal.await();
        } catch (InterruptedException e) {
        }

        logStep("  Story assets added to cache", start);

        // Without a reported error the holder's cause stays null and mAcmThrowable stays cleared
        // from the start of this method.
        if (acmPreparationThrowable.getCause() != null) {
            mAcmThrowable = acmPreparationThrowable.getCause();
        }
    }

    /**
     * Resolves the audio GPID to a media item and wraps it in mAudioSegment. An external-track
     * GPID is resolved directly; an ext-scheme URL names a video in the group whose sound is used;
     * anything else is resolved by GPID and asset type. If nothing is found, the bundled silent
     * track is used.
     */
    private void prepareAudio(RealTimesGroup timesGroup) {
        long start = SystemClock.elapsedRealtime();

        MediaItem audioItem = null;

        if (mAudioGpid != null && ExternalTracks.INSTANCE.isExternalGpid(mAudioGpid)) {
            audioItem = RealTimesMediaItems.resolveMediaItem(mAudioGpid, mAudioAssetType);
        } else {
            URL url = new URL(mAudioGpid);
            if (url.getScheme().equals("ext")) {
                Iterator<MediaItem> mediaItemIterator = timesGroup.getItems().iterator();

                while (mediaItemIterator.hasNext()) {
                    MediaItem candidateItem = mediaItemIterator.next();

                    if (candidateItem.isVideo() && candidateItem.getGlobalPersistentID().equals(mAudioGpid)) {
                        audioItem = candidateItem;
                        break;
                    }
                }
            } else {
                audioItem = RealTimesMediaItems.resolveMediaItem(mAudioGpid, mAudioAssetType);
            }
        }

        // Any of the three lookups that finds nothing, including an ext GPID with no matching
        // video in the group, ends up with the silent track.
        if (audioItem == null) {
            // fall back to the bundled silent track
            audioItem = RealTimesMediaItems.resolveMediaItem("asset://audio?p=no_audio.m4a",
                AudioAssetType.ASSET_TYPE_BUNDLED_TRACK);
        }

        long requestedDuration = 0L;

        // Only video audio gets an explicit length, capped at the target when the target is
        // positive. Example: playback 45 gives 45000, and a target of 30000 reduces it to 30000.
        // Other audio kinds pass 0.
        if (mAudioAssetType == AudioAssetType.ASSET_TYPE_VIDEO) {
            long mediaDuration = (long) audioItem.getPlaybackDuration() * 1000L;
            requestedDuration = mediaDuration;
            if (mTargetDuration > 0 && mediaDuration > mTargetDuration) {
                requestedDuration = mTargetDuration;
            }
        }

        mAudioSegment = new AudioSegment(audioItem, mAudioStartTime, requestedDuration, requestedDuration);

        logStep("  Story audio prepared", start);
    }

    /**
     * Sets the listener, estimates the relative cost of video analysis, photo handling and caching
     * for the group, and turns the estimates into progress weights. It also resets the throttle
     * and marks the cache as complete for the new run.
     */
    private void initProgressWeights(RealTimesGroup timesGroup, ProgressListener progressListener) {
        long start = SystemClock.elapsedRealtime();
        mProgressListener = progressListener;

        List<MediaItem> videoItems = new ArrayList<MediaItem>();
        List<MediaItem> photoItems = new ArrayList<MediaItem>();

        partitionVideosPhotos(timesGroup.getItems(), videoItems, photoItems);
        long estimatedAnalysisTime = estimateAnalysisTime(videoItems);
        long estimatedPhotoDownloadTime = estimatePhotoCaching(photoItems);
        long estimatedCachingTime = 0L;

        // Dummy compositions skip caching, so their caching estimate stays 0 and its weight
        // follows from the other two estimates.
        if (!mGenerateDummyComposition) {
            estimatedCachingTime = AssetCacheManager.getInstance().estimateTotalBytes(timesGroup.getItems(), null, mTargetDuration,
                                                                                      4420L, 5000L, 5000L,
                                                                                      getTranscoderProfile());
        }

        RtLog2.debug("RP-RealTimes", "Caching Time Estimation =" + estimatedCachingTime +
                     " TargetDuration=" + mTargetDuration + " SceneDuration=5000");

        // Example: analysis 10, photos 40, caching 50 give a sum of 100, so video gets 0.1,
        // caching 0.5 and photos 1 - 0.5 - 0.1 = 0.4.
        double sum = estimatedPhotoDownloadTime + estimatedAnalysisTime + estimatedCachingTime;
        double videoAnalysisWeight = 0.33;
        double cachingWeight;

        // With all estimates at 0, video and caching each get 0.33 and photos get the remaining
        // 0.34.
        if (sum > 0.0) {
            cachingWeight = estimatedCachingTime / sum;
            videoAnalysisWeight = estimatedAnalysisTime / sum;
        } else {
            cachingWeight = 0.33;
        }

        // the photo weight takes the rest so that the weights add up to 1.0
        double photoAnalysisWeight = 1.0 - cachingWeight - videoAnalysisWeight;

        mVideoAnalysisProgressWeight = (float) videoAnalysisWeight;
        mPhotoAnalysisProgressWeight = (float) photoAnalysisWeight;
        mCachingProgresssWeight = (float) cachingWeight;
        mLastProgressUpdateTime = 0L;

        // Starts each run as complete. Only a failed library lookup during scene selection sets it
        // back to false.
        mCacheComplete = true;

        RtLog2.debug("RP-RealTimes", "Story preparation duration - init(): " + (SystemClock.elapsedRealtime() - start));
    }

    /**
     * Makes one unselected selection per segment, then adds an unselected PhotoSegment for each
     * photo no segment covers, so every photo can be chosen by the user later. Videos without a
     * segment are not added.
     */
    private List<SceneSelection> buildSceneSelections(List<Segment> autoSegments, List<MediaItem> items) {
        List<SceneSelection> allSelections = new ArrayList<SceneSelection>();
        Map<String, MediaItem> unselectedItems = mapItemsByGpid(items); // items not yet covered by a segment

        // segments first
        for (Segment segment : autoSegments) {
            allSelections.add(new SceneSelection(segment, false/*selected*/));
            unselectedItems.remove(segment.getMediaItemGPID());
        }

        // then photos that have no segment yet
        for (MediaItem item : unselectedItems.values()) {
            if (item.isPhoto()) {
                Segment segment = new PhotoSegment(item);
                allSelections.add(new SceneSelection(segment, false/*selected*/));
            }
        }

        // odd random seed shuffles the scenes, otherwise they are sorted
        if (mRandomSeed % 2 == 1) {
            // Seeding Random with the theme's seed makes the shuffle repeatable: the same seed and
            // the same input give the same order.
            Collections.shuffle(allSelections, new Random(mRandomSeed));
        } else {
            sortSelections(allSelections);
        }
        return allSelections;
    }

    /**
     * Picks non-user-created segments in list order until the running duration exceeds a positive
     * target. The running duration starts at pre-roll plus post-roll minus 1000, and each pick
     * adds its duration minus 1000. A target of 0 or less picks every candidate.
     */
    private Set<Segment> selectSegmentsWithinDuration(List<Segment> autoSegments) {
        // shuffle to randomize
        if (mRandomSeed > 3) {
            // Shuffles the caller's list in place. buildSceneSelections reorders the list again
            // afterwards, so this only changes which segments are picked.
            Collections.shuffle(autoSegments, new Random(mRandomSeed));
        }

        Set<Segment> selectedSegments = new HashSet<Segment>();
        // Example with default rolls: 3500 + 4000 - 1000 = 6500. Five picked segments of 5000 each
        // then add 4000 apiece.
        long duration = getPrerollDuration() + getPostrollDuration() - 1000;

        for (Segment segment : autoSegments) {
            if (mTargetDuration > 0) {
                // The check runs before adding, so the segment that crosses the target is still
                // picked and the total can exceed it by one segment.
                if (duration > mTargetDuration) { // stop when we go over
                    break;
                }
            }

            // User-created segments stay candidates in the list but are never auto-picked, so they
            // enter the story unselected.
            if (!segment.isUserCreated()) {
                selectedSegments.add(segment);
                duration += segment.getDuration() - 1000; // account for the transition overlap
            }
        }
        return selectedSegments;
    }

    /**
     * Runs video analysis, then photo planning with the number of video segments found, and
     * interleaves the two results. Progress arrives from both builders through the onProgress
     * callbacks.
     */
    private List<Segment> runAutoAnalysis(List<MediaItem> inListItems, int flags, ContentResolver resolver) {
        List<MediaItem> videoItems = new ArrayList<MediaItem>();
        List<MediaItem> photoItems = new ArrayList<MediaItem>();

        partitionVideosPhotos(inListItems, videoItems, photoItems);

        long targetDuration = -1L;

        if (mRandomSeed >= 2) {
            if (mTargetDuration > 0) {
                // In random mode the analysis target grows with the seed: target + target/3 +
                // (seed - 2) * target / 2. Example: a target of 30000 gives 40000 at seed 2 and
                // 55000 at seed 3. Sorted and manual modes pass -1.
                targetDuration = mTargetDuration + (mTargetDuration / 3) + (((mRandomSeed - 2) * mTargetDuration) / 2);
            } else {
                double sum = 0.0;
                for (MediaItem item : videoItems) {
                    sum += item.getPlaybackDuration();
                }
                // With no positive target, the sum of video playback durations times 100 is used,
                // but never less than 80000. Example: videos totalling 300 give 30000, which is
                // raised to 80000.
                targetDuration = (long) (sum * 100.0);
                // ensure minimum target duration of 80 seconds
                if (targetDuration < 80000) {
                    targetDuration = 80000;
                }
            }
        }

        List<Segment> autoSegments = new ArrayList<Segment>();
        long start = SystemClock.elapsedRealtime();
        List<VideoSegment> autoVideoSegments
            = new VideoSegmentBuilder(5000L, 5000L, targetDuration, ItemCacheRegistry.getInstance(),
                                      this).buildSegments(videoItems);
        RtLog2.debug("RP-RealTimes", "Story preparation duration - autoselect video analysis: " + (SystemClock.elapsedRealtime() - start));

        start = SystemClock.elapsedRealtime();
        List<PhotoSegment> autoPhotoSegments = new PhotoSegmentPlanner(4420L, mTargetDuration, autoVideoSegments.size(), mRandomSeed,
            flags, this).selectItems(photoItems, resolver);
        RtLog2.debug("RP-RealTimes", "Story preparation duration - autoselect photo analysis: " + (SystemClock.elapsedRealtime() - start));

        interleaveSegments(autoSegments, autoVideoSegments, autoPhotoSegments);
        return autoSegments;
    }

    /**
     * Produces candidate segments with no target duration: the video builder's segments for the
     * videos, then one whole-item PhotoSegment per photo.
     */
    private Collection<Segment> extractBestSegments(Collection<MediaItem> items) {
        long start = SystemClock.elapsedRealtime();

        List<MediaItem> videoItems = new ArrayList<MediaItem>();
        List<MediaItem> photoItems = new ArrayList<MediaItem>();

        partitionVideosPhotos(items, videoItems, photoItems);

        Collection<Segment> segments = new ArrayList<Segment>();

        segments.addAll(new VideoSegmentBuilder(5000L, 5000L, -1L, ItemCacheRegistry.getInstance(), this).buildSegments(videoItems)); // video segment

        for (MediaItem photoItem : photoItems) {
            segments.add(new PhotoSegment(photoItem)); // photosegment
        }

        RtLog2.debug("RP-RealTimes", "Story preparation duration - extractBestSegment(): " + (SystemClock.elapsedRealtime() - start));

        return segments;
    }

    /**
     * Returns the room left after the rolls, divided evenly among the scenes. Example: target
     * 30000, pre-roll 3500, post-roll 4000 and 5 scenes give 22500 / 5 = 4500. The room never
     * drops below 0.
     */
    private long computeSceneDuration(int selectionCount) {
        if (mTargetDuration == 0) {
            return 0L;
        }

        long prerollDuration = getPrerollDuration();
        long postrollDuration = getPostrollDuration();
        long targetDuration = Math.max(mTargetDuration - prerollDuration - postrollDuration, 0L);
        return targetDuration / selectionCount;
    }

    /**
     * Counts how many scenes must be dropped so that the rest reach the minimum length: the scene
     * count minus floor((target - pre-roll - post-roll) / minimum). Example: target 30000, rolls
     * 7500, minimum 6000 and 5 scenes give 5 - floor(5 - 1.25) = 2.
     */
    private int computeExtraScenes(int selectionCount, long sceneDuration) {
        // neither preroll nor postroll are treated as a scene
        if (mSceneSelectionList != null && mTargetDuration != 0 && mMinSceneDuration != 0 && sceneDuration < mMinSceneDuration) {
            long spacerDuration = getPrerollDuration() + getPostrollDuration();
            double minScenesCount = mTargetDuration / (double) mMinSceneDuration - spacerDuration / (double) mMinSceneDuration;
            int minScenesCountFloor = (int) Math.floor(minScenesCount);
            return selectionCount - minScenesCountFloor;
        }
        return 0;
    }

    /**
     * Divides the same room among the scenes that remain. Example: 22500 with 5 scenes and 2 extra
     * gives 7500 each.
     */
    private long computeAdjustedSceneDuration(int selectionCount, long extraScenes) {
        long prerollDuration = getPrerollDuration();
        long postrollDuration = getPostrollDuration();
        long targetDuration = Math.max(mTargetDuration - prerollDuration - postrollDuration, 0L);
        return targetDuration / (selectionCount - extraScenes);
    }

    /**
     * Gives every kept segment the same length. If the even share is below the minimum, the extra
     * scenes are removed from the end of the list and the share is recomputed for the rest. The
     * list passed in is changed and returned.
     */
    private List<Segment> adjustSceneDurations(List<Segment> selectedSegments) {
        int selectionCount = selectedSegments.size();
        long sceneDuration = computeSceneDuration(selectionCount);
        if (sceneDuration < mMinSceneDuration) {
            int extraScenes = computeExtraScenes(selectionCount, sceneDuration);
            mTargetSceneDuration = computeAdjustedSceneDuration(selectionCount, extraScenes);
            // Removes from the last index downward so that earlier indices stay valid. With 5
            // scenes and 2 extra it removes indices 4 and 3.
            for (int i = selectionCount - 1; i >= selectionCount - extraScenes; i--) {
                selectedSegments.remove(i);
            }
        } else {
            mTargetSceneDuration = sceneDuration;
        }
        for (Segment segment : selectedSegments) {
            segment.setDuration(mTargetSceneDuration);
        }
        return selectedSegments;
    }

}
