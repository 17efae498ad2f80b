/*
 * Sorts a video into a quality tier by its shorter side, using bitrate too for camera-sourced
 * items, and gives each tier a localized label. fromMediaItem picks the camera or non-camera rules
 * by the item's asset source; the two share the same size bands. They differ only in the 360 to
 * 719 px bands, where camera items need the bitrate threshold to reach ENHANCED. Tiers are
 * declared in ascending order, and chooseLowerQuality compares by that order.
 */
package com.altarel.IMP.activity.video;

import android.content.res.Resources;

import app.resources.ResourceIds2;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.ApplicationState;

public enum VideoQuality
{
    /**
     * Order matters: compareTo uses declaration order, so UNKNOWN ranks above every real tier and
     * chooseLowerQuality(UNKNOWN, HD720) returns HD720.
     */
    LOW, STANDARD, ENHANCED, HD720, HD1080, HD4K, HD8K, UNKNOWN;

    private static final int DIMENSION_200 = 200;
    private static final int DIMENSION_360 = 360;
    private static final int DIMENSION_480 = 480;
    private static final int DIMENSION_720 = 720;
    private static final int DIMENSION_1080 = 1080;
    private static final int DIMENSION_2160 = 2160;
    private static final int DIMENSION_4320 = 4320;
    /**
     * Equals 2,621,440, compared directly with the value getBitrate returns.
     */
    private static final int BITRATE_ENHANCED_TRESHOLD = 2560 * 1024;

    public static VideoQuality chooseLowerQuality(VideoQuality q1, VideoQuality q2)
    {
        // On a tie q2 is returned; a null argument throws NullPointerException from compareTo.
        return ( q1.compareTo(q2) < 0 ) ? q1 : q2;
    }

    private static VideoQuality fromCameraItem(int width, int height, long bitrate)
    {
        // Using the shorter side ignores orientation: 1920x1080 and 1080x1920 both give min 1080,
        // hence HD1080.
        int min = Math.min(width, height);
        int max = Math.max(width, height);

        // A zero width or height makes min 0, so the item is UNKNOWN.
        if (0 == min)
        {
            return UNKNOWN;
        }
        else if (min < DIMENSION_200)
        {
            return LOW;
        }
        else if (min >= DIMENSION_200 && min < DIMENSION_360)
        {
            return STANDARD;
        }
        else if (min >= DIMENSION_360 && min < DIMENSION_480)
        {
            // Needs a longer side of at least 480 and enough bitrate, e.g. 640x360 at 3,000,000 is
            // ENHANCED, at 1,000,000 STANDARD; 400x360 is always STANDARD.
            if (max >= DIMENSION_480)
            {
                if (bitrate >= BITRATE_ENHANCED_TRESHOLD)
                {
                    return ENHANCED;
                }
                else
                {
                    return STANDARD;
                }
            }
            else
            {
                return STANDARD;
            }
        }
        else if (min >= DIMENSION_480 && min < DIMENSION_720)
        {
            // Here only the bitrate decides, e.g. 854x480 below the threshold is STANDARD.
            if (bitrate >= BITRATE_ENHANCED_TRESHOLD)
            {
                return ENHANCED;
            }
            else
            {
                return STANDARD;
            }
        }
        else if (min >= DIMENSION_720 && min < DIMENSION_1080)
        {
            return HD720;
        }
        else if (min >= DIMENSION_1080 && min < DIMENSION_2160)
        {
            return HD1080;
        }
        else if (min >= DIMENSION_2160 && min < DIMENSION_4320)
        {
            return HD4K;
        }
        else if (min >= DIMENSION_4320)
        {
            return HD8K;
        }
        else
        {
            return UNKNOWN;
        }
    }

    public static VideoQuality fromMediaItem(MediaItem mediaItem)
    {
        // Only the exact source string gets the bitrate rules; a null source falls to the
        // non-camera rules because equals is called on the literal.
        if ("android_camera".equals(mediaItem.getAssetSource()))
        {
            return fromCameraItem( mediaItem.getVideoWidth(), mediaItem.getVideoHeight(), getBitrate(mediaItem) );
        }
        else
        {
            return fromNonCameraItem(mediaItem.getVideoWidth(), mediaItem.getVideoHeight());
        }
    }

    private static VideoQuality fromNonCameraItem(int width, int height)
    {
        int min = Math.min(width, height);
        int max = Math.max(width, height);

        if (0 == min)
        {
            return UNKNOWN;
        }
        else if (min < DIMENSION_200)
        {
            return LOW;
        }
        else if (min >= DIMENSION_200 && min < DIMENSION_360)
        {
            return STANDARD;
        }
        else if (min >= DIMENSION_360 && min < DIMENSION_480)
        {
            // Same bands as for camera items but without bitrate, so 640x360 is ENHANCED here.
            if (max >= DIMENSION_480)
            {
                return ENHANCED;
            }
            else
            {
                return STANDARD;
            }
        }
        else if (min >= DIMENSION_480 && min < DIMENSION_720)
        {
            return ENHANCED;
        }
        else if (min >= DIMENSION_720 && min < DIMENSION_1080)
        {
            return HD720;
        }
        else if (min >= DIMENSION_1080 && min < DIMENSION_2160)
        {
            return HD1080;
        }
        else if (min >= DIMENSION_2160 && min < DIMENSION_4320)
        {
            return HD4K;
        }
        else if (min >= DIMENSION_4320)
        {
            return HD8K;
        }
        else
        {
            return UNKNOWN;
        }
    }

    private static long getBitrate(MediaItem mediaItem)
    {
        long containerBitrate = mediaItem.getContainerBitrate();
        long bitrate = mediaItem.getBitrate();

        // The container bitrate wins; the stream bitrate is used only when the container reports
        // 0.
        return ( 0 == containerBitrate ) ? bitrate : containerBitrate;
    }

    @Override
    public String toString()
    {
        // Resources are read from the application state on every call, so labels follow the
        // current configuration.
        Resources r = ApplicationState.getInstance().getResources();
        switch ( VideoQuality.this )
        {
            case LOW:
                return r.getString(ResourceIds2.videoQualityLow);

            case STANDARD:
                return r.getString(ResourceIds2.videoQualityStandard);

            case ENHANCED:
                return r.getString(ResourceIds2.videoQualityEnhanced);

            case HD720:
                return r.getString(ResourceIds2.videoQualityHd720);

            case HD1080:
                return r.getString(ResourceIds2.videoQualityHd1080);

            case HD4K:
                return r.getString(ResourceIds2.videoQualityHd4k);

            case HD8K:
                return r.getString(ResourceIds2.videoQualityHd8k);

            default:
                // UNKNOWN gets an empty label.
                return "";
        }
    }
}
