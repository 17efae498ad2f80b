package com.gallavio.client.controller;

import app.dialog.FeatureFlags;
import app.dialog.PlatformLocator;
import app.mediametadata.MediaMetadataUtils;

import com.gallavio.client.source.BaseSource;
import com.gallavio.client.storage.Record;

/**
 * Decides whether the ad prompt may be shown before playback; each early return below rules it
 * out.
 */
public class PlaybackEligibility {

    /**
     * Checks the platform features, the bandwidth saver preference and the playback mode and,
     * once the bandwidth saver status is 2, compares the item size with the configured minimum.
     *
     * @param index    an item location whose size is compared with the configured minimum size
     */
    public static boolean isEligibleForAdPrompt(Playback playback, ItemLocation index) {
        Controller controller = Controller.getInstance();
        FeatureFlags features = PlatformLocator.getFeatures();

        if (!features.isCloudEnabled()) {
            return false;
        }

        if (features.isSharingEnabled()) {
            return false;
        }

        boolean bandwidthSaverEnabled = controller.getConfiguration().isBandwidthSaverEnabled();
        if (!bandwidthSaverEnabled) {
            return false;
        }

        // Any mode other than UNDEFINED or PENDING counts as a cloud source, and a cloud source
        // makes the result false.
        boolean hasCloudSource = (playback.getMode() != Playback.PlaybackMode.UNDEFINED) && (playback.getMode() != Playback.PlaybackMode.PENDING);

        // Only when the saver status equals 2 does item size matter; otherwise the preference
        // alone decides.
        boolean bandwidthListReceived = (controller.getBandwidthSaver().getPolicy() == 2);
        if (bandwidthListReceived) {
            long size = computeDuration(index);
            long minSizeVideoMb = controller.getCustomization().getBandwidthSaverMinSize();

            // Strict comparison: an item whose size equals the minimum is not eligible.
            bandwidthSaverEnabled = size > minSizeVideoMb;
        }

        return !hasCloudSource && bandwidthSaverEnabled && playback.anyItemMarkedSecondary();
    }

    protected static long computeDuration(ItemLocation index) {
        // The item source must be a BaseSource, or the cast throws ClassCastException.
        Record result = MediaMetadataUtils.findItemByKey(index.getId(), ((BaseSource) index.getItemSource()).getTable());

        return MediaMetadataUtils.getSize(result);
    }
}
