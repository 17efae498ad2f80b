/*
 * Turns editor usage statistics into analytics events sent as a broadcast limited to the app's own
 * package. Each public report method first checks its arguments and the config switch. It then
 * copies counters, flags and selections from a story, photo or collage statistics object into a
 * map under fixed display keys. Finally it hands the map to sendEditorEvent. Any exception while
 * building or sending is logged and swallowed, so reporting never throws into the calling editor.
 */
package app.media4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.altarel.IMP.eventtracker.PhotoEditorBroadcastEvent;
import com.altarel.IMP.eventtracker.StoryEditorBroadcastEvent;
import com.altarel.util.IMPUtil;

import java.util.HashMap;
import java.util.List;

/**
 * Holds no state, so one instance can serve any number of editors; every report builds a fresh
 * map.
 */
public class EditorAnalytics {

    /**
     * Puts the event name and the property map into a nested Bundle under the Event extra.
     * setPackage restricts delivery to receivers inside the activity's own app. The config check
     * is repeated here, so nothing is broadcast if analytics is turned off after the caller's
     * check.
     */
    private void sendEditorEvent(Activity activity, String eventName, HashMap<String, Object> hashMap) {
        if (!isAnalyticsEnabled()) {
            return;
        }
        Intent intent = new Intent();
        // Receivers must register for this exact action string to get any of the three editor
        // events.
        intent.setAction("com.altarel.realtimes.analytics.Event");
        intent.setPackage(activity.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putString("EventName", eventName);
        // Stored as Serializable, so every value placed in the map must be serializable for the
        // bundle to be marshalled.
        bundle.putSerializable("EventProperties", hashMap);
        intent.putExtra("Event", bundle);
        activity.sendBroadcast(intent);
    }

    /**
     * An empty list becomes the string N/A, so the key is always present. A non-empty list is
     * stored as the list object itself.
     */
    private void putListOrNotApplicable(@NonNull HashMap<String, Object> analyticsProperties, @NonNull String analyticsKey, @NonNull List<String> values) {
        if (values.size() == 0) {
            analyticsProperties.put(analyticsKey, "N/A");
        } else {
            analyticsProperties.put(analyticsKey, values);
        }
    }

    /**
     * Read from the config on every call, so a change takes effect on the next report.
     */
    private boolean isAnalyticsEnabled() {
        return AppConfigHolder.getAppConfig().isAnalyticsEnabled();
    }

    /**
     * Returns before building the map when either argument is null or analytics is off. Values go
     * into the map exactly as the event getters return them.
     */
    public void reportStoryEditor(Activity activity, StoryEditorBroadcastEvent storyEditorBroadcastEvent) {
        if (activity == null || storyEditorBroadcastEvent == null || !isAnalyticsEnabled()){
            return;
        }
        try {
            HashMap<String, Object> storyEditorAndPlay = new HashMap<String, Object>();

            storyEditorAndPlay.put("Content length", storyEditorBroadcastEvent.getContentLength());
            storyEditorAndPlay.put("Item count", storyEditorBroadcastEvent.getItemCount());
            storyEditorAndPlay.put("Video count", storyEditorBroadcastEvent.getVideoCount());
            storyEditorAndPlay.put("Photo count", storyEditorBroadcastEvent.getPhotoCount());
            storyEditorAndPlay.put("Title - Navigation", storyEditorBroadcastEvent.getNavigateToTitleCount());
            storyEditorAndPlay.put("Title - Cover photo changed", storyEditorBroadcastEvent.isCoverPhotoChanged());
            storyEditorAndPlay.put("Title - Cover title changed", storyEditorBroadcastEvent.isTitleEdited());
            storyEditorAndPlay.put("Title - Cover description changed", storyEditorBroadcastEvent.isSubtitleEdited());
            storyEditorAndPlay.put("Title - Cover color changed", storyEditorBroadcastEvent.isCoverColorChanged());
            storyEditorAndPlay.put("Scenes - Navigation", storyEditorBroadcastEvent.getNavigateToScenesCount());
            storyEditorAndPlay.put("Scenes - Remove photo", storyEditorBroadcastEvent.getRemovedPhotosCount());
            storyEditorAndPlay.put("Scenes - Remove video", storyEditorBroadcastEvent.getRemovedVideosCount());
            storyEditorAndPlay.put("Scenes - Rearrange scenes", storyEditorBroadcastEvent.getScenesRearrangedCount());
            storyEditorAndPlay.put("Scenes - Duplicate video", storyEditorBroadcastEvent.getDuplicatedVideoCount());
            storyEditorAndPlay.put("Scenes - Duplicate photo", storyEditorBroadcastEvent.getDuplicatedPhotoCount());
            storyEditorAndPlay.put("Filters -  Navigation", storyEditorBroadcastEvent.getNavigateToFiltersCount());
            storyEditorAndPlay.put("Filters - Filter", storyEditorBroadcastEvent.getSelectedFilter());
            storyEditorAndPlay.put("Effects - Navigation", storyEditorBroadcastEvent.getNavigateToEffectsCount());
            storyEditorAndPlay.put("Effects - Effect", storyEditorBroadcastEvent.getSelectedEffect());
            storyEditorAndPlay.put("Music - Navigation", storyEditorBroadcastEvent.getNavigateToMusicCount());
            storyEditorAndPlay.put("Music - Music", storyEditorBroadcastEvent.getSelectedMusicSource());
            storyEditorAndPlay.put("Save", storyEditorBroadcastEvent.getStorySaveCount());
            storyEditorAndPlay.put("Video Play", storyEditorBroadcastEvent.getStoryPlayCount());
            storyEditorAndPlay.put("Video Pause", storyEditorBroadcastEvent.getStoryPauseCount());
            storyEditorAndPlay.put("Share", storyEditorBroadcastEvent.getStoryShareCount());
            // The watermark key appears only when the event carries a non-empty value, so
            // consumers must read a missing key as none.
            if (IMPUtil.isNotEmpty(storyEditorBroadcastEvent.getWatermark())) {
                storyEditorAndPlay.put("Watermark remove", storyEditorBroadcastEvent.getWatermark());
            }
            storyEditorAndPlay.put("Custom action - Print", storyEditorBroadcastEvent.getCustomActionCount());

            sendEditorEvent(activity, "RealTimes Story Editor", storyEditorAndPlay);
        } catch (Exception ex) {
            RtLog2.error("RP-RealTimes", "Error sending StoryPlayed event. Error: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Pending issue maps are merged first, in list order, so later issues overwrite earlier ones
     * and the editor keys below overwrite any issue key with the same name. A null pendingIssues
     * throws inside the try and is only logged, so no event is sent.
     */
    public void reportPhotoEditor(Activity activity, PhotoEditorBroadcastEvent photoEditorBroadcastEvent, List<HashMap<String, Object>> pendingIssues) {
        if (activity == null || photoEditorBroadcastEvent == null || !isAnalyticsEnabled()){
            return;
        }

        try {
            HashMap<String, Object> analyticsProperties = new HashMap<>();
            for (HashMap<String, Object> issue : pendingIssues) {
                analyticsProperties.putAll(issue);
            }

            analyticsProperties.put("Origin", photoEditorBroadcastEvent.getStickerKey());
            analyticsProperties.put("AutoEnhance - Navigation", photoEditorBroadcastEvent.getNavigateToAutoEnhanceCount());
            analyticsProperties.put("Transform - Navigation", photoEditorBroadcastEvent.getNavigateToTransformCount());
            analyticsProperties.put("Crop - Navigation", photoEditorBroadcastEvent.getNavigateToCropCount());
            analyticsProperties.put("Crop - Format", photoEditorBroadcastEvent.getSelectedCropFormat());
            analyticsProperties.put("Rotate - Navigation", photoEditorBroadcastEvent.getNavigateToRotateCount());
            analyticsProperties.put("Rotate - Rotation Left", photoEditorBroadcastEvent.getRotateLeftCount());
            analyticsProperties.put("Rotate - Rotation Right", photoEditorBroadcastEvent.getRotateRightCount());
            analyticsProperties.put("Rotate - Flip Vertical", photoEditorBroadcastEvent.getFlipVerticallyCount());
            analyticsProperties.put("Rotate - Flip Horizontal", photoEditorBroadcastEvent.getFlipHorizontallyCount());
            analyticsProperties.put("Filters - Navigation", photoEditorBroadcastEvent.getNavigateToFiltersCount());
            // Empty filter and sticker lists are reported as N/A rather than omitted.
            putListOrNotApplicable(analyticsProperties, "Filters - Filter", photoEditorBroadcastEvent.getFilters());
            analyticsProperties.put("Adjust - Navigation", photoEditorBroadcastEvent.getNavigateToAdjustCount());
            analyticsProperties.put("Adjust - Contrast", photoEditorBroadcastEvent.getAdjustContrastCount());
            analyticsProperties.put("Adjust - Light Correction", photoEditorBroadcastEvent.getAdjustGammaCount());
            analyticsProperties.put("Adjust - Sharpen", photoEditorBroadcastEvent.getAdjustSharpenCount());
            analyticsProperties.put("Adjust - Magic Wand", photoEditorBroadcastEvent.getAdjustMagicWandCount());
            analyticsProperties.put("Adjust - Color", photoEditorBroadcastEvent.getAdjustSelectedColorFilter());
            analyticsProperties.put("Stickers - Navigation", photoEditorBroadcastEvent.getNavigateToStickersCount());
            putListOrNotApplicable(analyticsProperties, "Sticker added", photoEditorBroadcastEvent.getStickers());

            analyticsProperties.put("Text - Navigation", photoEditorBroadcastEvent.getNavigateToTextCount());
            analyticsProperties.put("Text - Font", photoEditorBroadcastEvent.getTextFont());
            analyticsProperties.put("Text - Color", photoEditorBroadcastEvent.getTextColor());
            analyticsProperties.put("Vignette - Navigation", photoEditorBroadcastEvent.getNavigateToVignetteCount());
            // Vignette color is optional, like the story watermark.
            if (IMPUtil.isNotEmpty(photoEditorBroadcastEvent.getVignetteColor())) {
                analyticsProperties.put( "Vignette - Color", photoEditorBroadcastEvent.getVignetteColor());
            }
            analyticsProperties.put("Markup - Navigation", photoEditorBroadcastEvent.getNavigateToMarkupCount());
            analyticsProperties.put("Markup - Pen regular", photoEditorBroadcastEvent.getMarkupPenRegularCount());
            analyticsProperties.put("Markup - Pen transparent", photoEditorBroadcastEvent.getMarkupPenTransparentCount());
            analyticsProperties.put("Markup - Undo", photoEditorBroadcastEvent.getMarkupUndoCount());
            analyticsProperties.put("Markup - Redo", photoEditorBroadcastEvent.getMarkupRedoCount());
            analyticsProperties.put("Markup - Square", photoEditorBroadcastEvent.getMarkupShapeSquareCount());
            analyticsProperties.put("Markup - Circle", photoEditorBroadcastEvent.getMarkupShapeCircleCount());
            analyticsProperties.put("Markup - Blur", photoEditorBroadcastEvent.getMarkupPenBlurCount());

            analyticsProperties.put("Save ", photoEditorBroadcastEvent.getPhotoSaveCount());
            analyticsProperties.put("Share ", photoEditorBroadcastEvent.getPhotoShareCount());

            analyticsProperties.put("Custom action - Print", photoEditorBroadcastEvent.getCustomActionCount());

            // Each editor uses its own event name, so receivers can tell the three reports apart
            // by EventName.
            sendEditorEvent(activity, "RealTimes Photo Editor", analyticsProperties);
        } catch (Exception ex) {
            RtLog2.error("RP-RealTimes", "Error sending RealTimes Photo Editor event. Error: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Same flow as the photo report, with no pending issues to merge.
     */
    public void reportCollageEditor(Activity activity, EditorStats editorStats) {
        if (activity == null || editorStats == null || !isAnalyticsEnabled()){
            return;
        }

        try {
            HashMap<String, Object> analyticsProperties = new HashMap<>();

            // Boolean change flags and numeric counters sit side by side in one map, each under
            // its own display key.
            analyticsProperties.put("Photo count", editorStats.getPhotoCount());
            analyticsProperties.put("Layouts - Navigation", editorStats.getNavigateToLayoutCount());
            analyticsProperties.put("Layouts - Changed", editorStats.isModified());
            analyticsProperties.put("Borders - Navigation", editorStats.getNavigateToBordersCount());
            analyticsProperties.put("Borders - Size changed", editorStats.isBordersSizeChanged());
            analyticsProperties.put("Borders - Radius changed", editorStats.isBordersRadiusChanged());
            analyticsProperties.put("Borders - Color changed", editorStats.isBordersColorChanged());
            analyticsProperties.put("Borders - Texture changed", editorStats.isBordersTextureChanged());
            analyticsProperties.put("Stickers - Navigation", editorStats.getNavigateToStickersCount());
            // Uses the same sticker key as the photo report, so both events share that property
            // name.
            putListOrNotApplicable(analyticsProperties, "Sticker added", editorStats.getStickers());
            analyticsProperties.put("Save ", editorStats.getSaveCount());
            analyticsProperties.put("Share ", editorStats.getShareCount());
            analyticsProperties.put("Smart positioning", editorStats.getSmartPositioningCount());
            analyticsProperties.put("Custom action - Print", editorStats.getCustomActionCount());
            analyticsProperties.put("CollageEditor: Edit photo", editorStats.getEditPhotoCount());

            sendEditorEvent(activity, "RealTimes Collage Editor", analyticsProperties);
        } catch (Exception ex) {
            RtLog2.error("RP-RealTimes", "Error sending RealTimes Collage Editor event. Error: " + ex.getMessage());
            ex.printStackTrace();
        }
    }
}
