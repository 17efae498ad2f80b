/*
 * Maps editor enum choices to fixed display strings used as analytics event labels. The broadcast
 * event classes call these static methods when a choice is recorded and store the returned string.
 * Each mapping is a switch whose default throws IllegalArgumentException, so an enum constant that
 * is not listed fails at call time instead of producing a blank label. A null argument fails on
 * the switch itself with NullPointerException.
 */
package com.altarel.IMP.eventtracker;

import androidx.annotation.NonNull;

import com.altarel.IMP.photoeditor.filters.ColorFilterUtils;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesMediaItems;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.Theme;

/**
 * Package-private with only static methods, so callers in this package use it without creating an
 * instance.
 */
class EventLabels
{
    @NonNull
    static String filterLabel(RealTimesFilter filter)
    {
        // Several labels differ from their constant names: SEPIA yields "Timeless" and
        // BLACK_AND_WHITE yields "Vintage", so a label cannot be derived from the enum name.
        switch (filter) {
        case ORIGINAL:
            return "Original";
        case LIVELY:
            return "Lively";
        case LIVELY_WARM:
            return "Warm";
        case LIVELY_FRESH:
            return "Fresh";
        case INSTANT:
            return "Instant";
        case VIBRANT:
            return "Vibrant";
        case NOSTALGIA:
            return "Nostalgia";
        case POSTER:
            return "Poster";
        case AVANTGARDE:
            return "Avant-garde";
        case NIGHT_FALL:
            return "Nightfall";
        case NOIR:
            return "Noir";
        case SEPIA:
            return "Timeless";
        case BLACK_AND_WHITE:
            return "Vintage";
        case AZURE:
            return "Azure";
        case SURREAL:
            return "Surreal";
        default:
            throw new IllegalArgumentException("Missing filter name");
        }
    }

    @NonNull
    static String transitionLabel(RealTimesTransition transition)
    {
        // BAR_SWIPE is reported as "Domino" and HEARTS as "Confetti". Any constant added to the
        // transition enum needs a case here, or callers throw.
        switch (transition) {
        case ALPHA_FADE_IN:
            return "Fade-in";
        case ALPHA_FADE_OUT:
            return "Fade-out";
        case PASS_THROUGH:
            return "Pass-through";
        case CUT:
            return "Cut";
        case BLEND:
            return "Blend";
        case SWIPE:
            return "Swipe";
        case BAR_SWIPE:
            return "Domino";
        case SQUARES:
            return "Squares";
        case FLASH:
            return "Flash";
        case ACTION:
            return "Action";
        case HEARTS:
            return "Confetti";
        case PARTY:
            return "Party";
        case BIRTHDAY:
            return "Birthday";
        case MEMORIES:
            return "Memories";
        case COMIC:
            return "Comic";
        default:
            throw new IllegalArgumentException("Missing effect name");
        }
    }

    @NonNull
    static String musicSourceLabel(@NonNull Theme theme)
    {
        // The silence check comes before the asset-type switch, so a silent track is labelled "No
        // audio" whatever its asset type.
        if (RealTimesMediaItems.isSilentAudio(theme.getAudioGpid())) {
            return "No audio";
        }

        // Several asset types share one label: featured and bundled give "Featured tracks", while
        // local, music, narration and video all give "Personal music".
        switch (theme.getAudioAssetType()) {
        case ASSET_TYPE_FEATURED_TRACK:
        case ASSET_TYPE_BUNDLED_TRACK:
            return "Featured tracks";
        case ASSET_TYPE_LOCAL_TRACK:
        case ASSET_TYPE_MUSIC:
        case ASSET_TYPE_NARRATION:
        case ASSET_TYPE_VIDEO:
            return "Personal music";
        case ASSET_TYPE_EXTERNAL_TRACK:
            return "External music";
        default:
            throw new IllegalArgumentException("Illegal audio asset type.");
        }
    }

    /**
     * Convert a color filter option into its event label.
     */
    @NonNull
    static String colorFilterLabel(ColorFilterUtils.ColorFilterOption colorFilterOption)
    {
        // NONE maps to "N/A", the same default that the event classes give their unset string
        // fields.
        switch (colorFilterOption) {
        case NONE:
            return "N/A";
        case WHITE:
            return "White";
        case RED:
            return "Red";
        case YELLOW:
            return "Yellow";
        case GREEN:
            return "Green";
        case BLUE:
            return "Blue";
        case PURPLE:
            return "Purple";
        case PINK:
            return "Pink";
        case BLACK_AND_WHITE:
            return "Black&white";
        case BLACK:
            return "Black";
        default:
            throw new IllegalArgumentException("Illegal color option");
        }
    }
}
