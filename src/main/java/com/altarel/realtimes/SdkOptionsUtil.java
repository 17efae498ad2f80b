package com.altarel.realtimes;

import androidx.annotation.NonNull;

import app.media4.StoryOptions;

/**
 * SdkOptionsUtil create a new RealTimes option instance for a story
 */
public class SdkOptionsUtil {
    /**
     * Delegates unchanged to StoryOptions.createOptions; both tag strings must be non-null.
     */
    public static Object defaultAudioConfiguration(String appPackage, int assetCount, @NonNull String onlineTags, @NonNull String musicTag) {
        return StoryOptions.createOptions(appPackage, assetCount, onlineTags, musicTag);
    }
}
