package com.altarel.IMP.configuration;

import android.app.Activity;
import android.content.Context;

import com.altarel.IMP.activity.gallery.PostrollPopupInfo;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.application.ApplicationState;
import com.altarel.realtimes.StoryPlayer;
import com.altarel.util.URL;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.media4.AnimationState;

/**
 * What the story SDK does differently for each host: which features the player and editors offer,
 * where files go, which servers it talks to, and the watermark. A base with the settings every host
 * shares; each host's config overrides what it changes. The servers are the local replacement
 * server (system property androidsync.server.port, 18080 by default).
 */
public abstract class AppConfig {

    private static final List<String> externalUserIdentifiers = new ArrayList<>();

    private final String configName;
    private boolean autoPlayEnabled = true;
    private boolean watermarkEnabled;
    private String watermarkText;
    private int watermarkDrawableId;
    private int maxPhotoWidth = 2048;
    private int maxPhotoHeight = 2048;

    protected AppConfig(String configName) {
        this.configName = configName;
    }

    /**
     * Notes an identifier the host gives for its user; the first one is the subscriber id.
     */
    public static synchronized void addExternalUserIdentifier(String identifier) {
        if (!externalUserIdentifiers.contains(identifier)) {
            externalUserIdentifiers.add(identifier);
        }
    }

    /**
     * The owner id of what the user makes; "32768" when the host gave none.
     */
    public static synchronized String getSubscriberId() {
        return externalUserIdentifiers.isEmpty() ? "32768" : externalUserIdentifiers.get(0);
    }

    public String getConfigName() {
        return configName;
    }

    public String getAppLabel() {
        return configName;
    }

    public String getAppIdentifier() {
        return ApplicationState.getInstance().getApplicationContext().getPackageName();
    }

    public String getEditorType() {
        return configName + "-editor";
    }

    public String getRealtimeType() {
        return "Story";
    }

    // ---- servers

    protected String getServerUrl() {
        return "http://localhost:" + Integer.getInteger("androidsync.server.port", 18080);
    }

    public String getBaseUrl() {
        return getServerUrl();
    }

    public String getCloudBaseUrl() {
        return getServerUrl() + "/cloud/";
    }

    public String getAudioTrackServiceUrl() {
        return getServerUrl() + "/";
    }

    public String getStickersEndpoint() {
        return getServerUrl() + "/stickers/";
    }

    /** The art-style server that the style tool downloads its styles from (AstService). */
    public String getStyleServerUrl() {
        return getServerUrl();
    }

    /**
     * The key the SDK signs its server requests with; a host without one gets none.
     */
    public String getApiKey() {
        return "";
    }

    public String getSdkName() {
        return configName;
    }

    // ---- player and editors

    public boolean isEnabled() {
        return autoPlayEnabled;
    }

    /**
     * Whether stories start playing as they open.
     */
    public void setEnabled(boolean autoPlay) {
        autoPlayEnabled = autoPlay;
    }

    public boolean isStoryEditingEnabled() {
        return true;
    }

    public boolean isMenuEnabled() {
        return true;
    }

    public boolean isSaveEnabled() {
        return true;
    }

    public boolean isShareEnabled() {
        return true;
    }

    public boolean showShareButton() {
        return true;
    }

    public boolean showSaveIcon() {
        return true;
    }

    public boolean showSaveText() {
        return true;
    }

    public boolean isSaveButtonIconVisible() {
        return showSaveIcon();
    }

    public boolean isSaveButtonTextVisible() {
        return showSaveText();
    }

    public boolean isPlayerControlsVisible() {
        return isShareEnabled();
    }

    public boolean isExportEnabled() {
        return true;
    }

    public boolean isStickersEnabled() {
        return true;
    }

    public boolean isRetouchEnabled() {
        return false;
    }

    public boolean isSharingDisabled() {
        return !isShareEnabled();
    }

    public boolean isAutoSaveEnabled() {
        return false;
    }

    public boolean isCustomActionEnabled() {
        return false;
    }

    public boolean isExitConfirmationEnabled() {
        return true;
    }

    public boolean isCoachmarkPopoverEnabled() {
        return true;
    }

    public boolean isTutorialEnabled() {
        return false;
    }

    public boolean isFeatureAvailable() {
        return true;
    }

    public boolean isGroupRegistrationEnabled() {
        return false;
    }

    public boolean isSharedStoryEnabled() {
        return false;
    }

    public boolean isThumbnailMetadataEnabled() {
        return true;
    }

    public boolean isOverlayBoundsCheckEnabled() {
        return true;
    }

    public boolean isExternalImageDownloadEnabled() {
        return true;
    }

    public boolean isPrefetchEnabled() {
        return true;
    }

    public boolean isCacheEnabled() {
        return true;
    }

    public boolean isAnalyticsEnabled() {
        return false;
    }

    public boolean isDebugBuild() {
        return false;
    }

    public boolean isEventMode() {
        return false;
    }

    public boolean isPartnerDeviceEnabled() {
        return false;
    }

    /**
     * Whether premium transitions and tracks stay locked until bought.
     */
    public boolean isPremiumRestricted() {
        return true;
    }

    public boolean isSaveExportsToVideoEnabled() {
        return false;
    }

    public boolean isNotifyOnFinish() {
        return true;
    }

    public boolean shouldCloseAfterSave() {
        return false;
    }

    public boolean shouldSkipInitialSave() {
        return false;
    }

    public boolean shouldShowPreparationSpinner() {
        return true;
    }

    public boolean canSaveInPlace() {
        return true;
    }

    public boolean usePosterUrls() {
        return false;
    }

    public boolean isStoryAutoStartEnabled() {
        return autoPlayEnabled;
    }

    public boolean shouldShowStoryAfterSave() {
        return false;
    }

    public boolean supportsMediaItem(MediaItem item) {
        return item != null && (item.isPhoto() || item.isVideo());
    }

    public String getAllowedTextCharacters() {
        return null;
    }

    public int getStorySavedMessage() {
        return com.ethiotelecom.androidsync.R.string.imp_story_saved;
    }

    public PostrollPopupInfo getPostrollPopupInfo(Activity activity) {
        return null;
    }

    public URL getPostrollUrl() {
        return null;
    }

    /**
     * Presents the group in the story player (StoryEditorActivity's gallery presentation).
     */
    public void playStory(RealTimesGroup group, Activity activity) {
        com.altarel.IMP.activity.gallery.GalleryViewController.playStory(group, activity);
    }

    /**
     * Runs the task once the host is ready for stories; the base host always is.
     */
    public void runWhenReady(Runnable task) {
        task.run();
    }

    /**
     * Lets the host adapt an item it published to the SDK.
     */
    public void configureItem(MediaItem item, URL assetUrl, URL artworkUrl) {
        onMediaItemPublished(item, assetUrl, artworkUrl);
    }

    public void onMediaItemPublished(MediaItem item, URL assetURL, URL artworkURL) {
        // a host's remote item lives on the generic remote device, which fetches it
        item.setAssetUrl(com.altarel.IMP.device.GenericRemoteDevice.toGenericUrl(assetURL));
        if (artworkURL != null) {
            item.setArtworkURL(com.altarel.IMP.device.GenericRemoteDevice.toGenericUrl(artworkURL));
        }
        item.setDeviceID("GENERIC_REMOTE_DEV");
        // its download to the device (PhotoDownload.buildTargetUrl) is named after the item's file
        item.setFileName(assetURL.getParentPath());
    }

    // ---- stories

    public long getDefaultTargetDuration() {
        return 30000L;
    }

    public long getInitialTargetDuration() {
        return getDefaultTargetDuration();
    }

    public List<Integer> getSceneSeedOptions() {
        return Arrays.asList(1, 2, 3);
    }

    public List<String> getDefaultAudioGpids() {
        // the bundled tracks; Theme takes the first as a story's music: here only the silent track
        return Collections.singletonList("asset://audio?p=no_audio.m4a");
    }

    public List<String> getFeaturedTrackGpids() {
        // the bundled tracks' artists, paired with getDefaultAudioGpids (RealTimesMediaItems)
        return Collections.singletonList("");
    }

    public List<String> getBundledTrackGpids() {
        // the bundled tracks' titles, paired with getDefaultAudioGpids (RealTimesMediaItems)
        return Collections.singletonList("No music");
    }

    public AnimationState getSilentAudioInfo() {
        return null;
    }

    /**
     * How many bits two photo signatures may differ in and still count as the same picture; larger
     * pictures allow more.
     */
    public int getSimilarityThreshold(long imgSize) {
        return imgSize > 4000000L ? 12 : 8;
    }

    // ---- watermark

    public boolean isWatermarkEnabled() {
        return watermarkEnabled;
    }

    public void setWatermarkEnabled(boolean enabled) {
        watermarkEnabled = enabled;
    }

    public String getWatermarkText() {
        return watermarkText;
    }

    public void setWatermarkText(String text) {
        watermarkText = text;
    }

    /**
     * The drawable id shown as the watermark; 0 keeps the layout's own.
     */
    public int getOutputQuality() {
        return watermarkDrawableId;
    }

    public void setOutputQuality(int drawableId) {
        watermarkDrawableId = drawableId;
    }

    public int getWatermarkLayout() {
        return com.ethiotelecom.androidsync.R.layout.imp_watermark;
    }

    public StoryPlayer.StoryWatermarkPosition getWatermarkPosition() {
        return StoryPlayer.StoryWatermarkPosition.BOTTOM_RIGHT;
    }

    // ---- images

    public int getMaxDimension() {
        return Math.max(maxPhotoWidth, maxPhotoHeight);
    }

    public int getMaxPixels() {
        return maxPhotoWidth * maxPhotoHeight;
    }

    public void setMaxPhotoWidth(int width) {
        maxPhotoWidth = width;
    }

    public void setMaxPhotoHeight(int height) {
        maxPhotoHeight = height;
    }

    // ---- files

    protected static File directory(File parent, String name, boolean create) {
        File dir = new File(parent, name);
        if (create && !dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    private static Context appContext() {
        return ApplicationState.getInstance().getApplicationContext();
    }

    public String getExportFolderName() {
        return "Stories";
    }

    public String getDownloadedImageDirectoryName() {
        return "downloaded_images";
    }

    public String getVoiceNarrationsDirectoryName() {
        return "voice_narrations";
    }

    public String getDefaultThumbnailAssetPath() {
        return "story_thumbnail.png";
    }

    public String getCollageExportFileName() {
        return "Collage";
    }

    public File getCollageExportDirectory() {
        return directory(appContext().getExternalFilesDir(null), "Collages", true);
    }

    public File getMediaDir(boolean create) {
        return directory(appContext().getExternalFilesDir(null), "media", create);
    }

    public File getNarrationDirectory(boolean create) {
        return directory(appContext().getFilesDir(), getVoiceNarrationsDirectoryName(), create);
    }

    public File getArtworkFolder(Context context, boolean create) {
        return directory(context.getFilesDir(), "artwork", create);
    }

    public File getCacheDirectory(Context context, boolean create) {
        return directory(context.getCacheDir(), "images", create);
    }

    public File getCurationCacheDirectory(Context context, boolean create) {
        return directory(context.getCacheDir(), "curation", create);
    }

    public File getAssetCacheDir(Context context, boolean create) {
        return directory(context.getCacheDir(), "assets", create);
    }

    public File getTempDirectory(Context context, boolean create) {
        return directory(context.getCacheDir(), "tmp", create);
    }

    public File getStorageDirectory(Context context, boolean create) {
        return directory(context.getFilesDir(), "animations", create);
    }

    public File getOutputFolder(Context context, boolean create) {
        return directory(context.getFilesDir(), "thumbnails", create);
    }

    public File getTemplateUsageFile(Context context) {
        return new File(context.getFilesDir(), "template_usage");
    }
}
