/*
 * Picks two thumbnails from an array, one for a small target frame and one for a covering frame,
 * and returns their etags or URLs. getEtags and getUrls call pickBestThumbnails. For exactly two
 * thumbnails it orders them with compareThumbnails; otherwise it keys the thumbnails by a
 * MediaFolder of their width and height and asks findClosest for the best match to each reference
 * frame. uncoveredArea ranks frames that do not cover a reference. Slot 0 holds the smaller or
 * minimalFrame match and slot 1 the larger or minimalCoveringFrame match; either slot may be null.
 */
package com.gallavio.util;

import com.gallavio.media.model.Thumbnail;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public class ThumbnailUtil {

    /**
     * Returns smaller.getWidth()*smaller.getHeight() minus the product of the per-field minima. The result is 0
     * when bigger is at least as large in both fields, and the full product when bigger is null.
     */
    protected static double uncoveredArea(MediaFolder bigger, MediaFolder smaller) {
        // A null smaller frame has nothing to cover. A null bigger frame covers nothing, which
        // gives findClosest its starting value.
        if (smaller == null) {
            return 0;
        }

        if (bigger == null) {
            return smaller.getWidth() * smaller.getHeight();
        }

        if (bigger.getWidth() >= smaller.getWidth() && bigger.getHeight() >= smaller.getHeight()) {
            return 0;
        } else {
            double coveredWidth = Math.min(smaller.getWidth(), bigger.getWidth());
            double coveredHeight = Math.min(smaller.getHeight(), bigger.getHeight());
            return smaller.getWidth() * smaller.getHeight() - coveredWidth * coveredHeight;
        }
    }

    /**
     * Positive when first is larger: compared by width times height when all four dimensions are
     * positive, otherwise by the squared getSize() values.
     */
    private static int compareThumbnails(Thumbnail first, Thumbnail second) {
        if (first.getHeight() > 0 && first.getWidth() > 0
                && second.getWidth() > 0 && second.getHeight() > 0) {
            return first.getHeight() * first.getWidth() - second.getHeight() * second.getWidth();
        }
        return square(first.getSize()) - square(second.getSize());
    }

    /**
     * The prefix is added only when both are non-blank: "p" and "/a.jpg" give "p/a.jpg", and a
     * blank prefix leaves the value as is.
     */
    private static String prependIfNotBlank(String prefix, String value) {
        if (!StringUtil.isBlank(prefix) && !StringUtil.isBlank(value)) {
            return prefix + value;
        }
        return value;
    }

    private static int square(int x) {
        return x * x;
    }


    @NotNull
    public static String[] getEtags(Thumbnail[] thumbnails, MediaFolder minimalFrame, MediaFolder minimalCoveringFrame) {
        String[] result = new String[2];
        Thumbnail[] thumbnailPair = pickBestThumbnails(thumbnails, minimalFrame, minimalCoveringFrame);
        if (thumbnailPair[0] != null) {
            result[0] = thumbnailPair[0].getEtag();
        }
        if (thumbnailPair[1] != null) {
            result[1] = thumbnailPair[1].getEtag();
        }
        return result;
    }

    public static String[] getUrls(Thumbnail[] thumbnails, MediaFolder minimalFrame, MediaFolder minimalCoveringFrame, String prefix) {
        String[] result = new String[2];
        Thumbnail[] thumbnailPair = pickBestThumbnails(thumbnails, minimalFrame, minimalCoveringFrame);
        if (thumbnailPair[0] != null) {
            result[0] = prependIfNotBlank(prefix, thumbnailPair[0].getUrl());
        }
        if (thumbnailPair[1] != null) {
            result[1] = prependIfNotBlank(prefix, thumbnailPair[1].getUrl());
        }
        return result;
    }

    /**
     * A 0x0 frame is covered by any frame of non-negative size. An Integer.MAX_VALUE square is
     * covered by no smaller frame, so the second lookup uses the non-covering branch of
     * findClosest.
     */
    public static String[] getUrls(Thumbnail[] thumbnails, String prefix) {
        MediaFolder minimalFrame = new MediaFolder(0, 0);
        MediaFolder minimalCoveringFrame = new MediaFolder(Integer.MAX_VALUE, Integer.MAX_VALUE);
        return getUrls(thumbnails, minimalFrame, minimalCoveringFrame, prefix);
    }


    /**
     * finds closest rectangles bigger than target and smaller than target
     */
    protected static MediaFolder findClosest(final MediaFolder reference, MediaFolder... variants) {
        MediaFolder clearlyBiggerResult = null;
        MediaFolder clearlySmallerResult = null;
        for (MediaFolder t : variants) {
            // Frames covering the reference in both directions are preferred, choosing the one
            // with the smallest areaDifference. Only if none covers is the non-covering frame with
            // the least uncovered area returned.
            if (t.getWidth() >= reference.getWidth() && t.getHeight() >= reference.getHeight()) {
                if (clearlyBiggerResult == null || t.areaDifference(reference) < clearlyBiggerResult.areaDifference(reference)) {
                    clearlyBiggerResult = t;
                }
            } else if (uncoveredArea(t, reference) <  uncoveredArea(clearlySmallerResult, reference)) {
                clearlySmallerResult = t;
            }
        }
        return  clearlyBiggerResult != null? clearlyBiggerResult : clearlySmallerResult;
    }

    @NotNull
    public static Thumbnail[] pickBestThumbnails(Thumbnail[] thumbnails, MediaFolder minimalFrame, MediaFolder minimalCoveringFrame) {
        if (thumbnails == null) {
            throw new IllegalArgumentException("you passed a null parameter, unable to extract urls from it");
        }

        Thumbnail[] result = new Thumbnail[2];

        if (thumbnails.length == 0) return result;

        if (thumbnails.length == 2) {
            Thumbnail t1 = thumbnails[0];
            Thumbnail t2 = thumbnails[1];

            int compared = compareThumbnails(t1, t2);

            // compared < 1 means the first is not larger, so slot 0 gets the smaller thumbnail.
            // With exactly two thumbnails the reference frames are not used.
            if (compared < 1) {
                result[0] = t1;
                result[1] = t2;
            } else {
                result[0] = t2;
                result[1] = t1;
            }
        } else {
            HashMap<MediaFolder, Thumbnail> thumbsByFrame = new HashMap<MediaFolder, Thumbnail>(thumbnails.length);
            for (Thumbnail thumb : thumbnails) {
                // HashMap.put replaces the value for an equal key, so among thumbnails whose
                // frames are equal, the last one in the array is kept.
                thumbsByFrame.put(new MediaFolder(thumb.getWidth(), thumb.getHeight()), thumb);
            }

            MediaFolder minimalFrameMatch = findClosest(minimalFrame, thumbsByFrame.keySet().toArray(new MediaFolder[0]));
            MediaFolder minimalCoveringFrameMatch = findClosest(minimalCoveringFrame, thumbsByFrame.keySet().toArray(new MediaFolder[0]));

            // A null match looks up a null key, which the map lacks, so the slot stays null.
            result[0] = thumbsByFrame.get(minimalFrameMatch);
            result[1] = thumbsByFrame.get(minimalCoveringFrameMatch);

        }
        return result;
    }

}
