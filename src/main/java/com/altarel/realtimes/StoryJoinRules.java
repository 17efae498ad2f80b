package com.altarel.realtimes;

import java.util.List;

import app.media4.BufferedMediaItemProvider;
import app.media4.MediaGroupLabels;

/**
 * StoryJoinRules holds the rules for incrementally adding media items to a story.
 *
 */
class StoryJoinRules
{
    /**
     * Near means the item is within 2.5 times the search radius of the story's last location, or
     * carries a place name the story matches.
     */
    static boolean isNearStory(Story story, MediaItem mediaItem)
    {
        boolean geoInRange = false;

        if (story.hasGeoLocation() && mediaItem.hasGeoLocation())
        {
            final double kSearchDistanceFactor = 2.50d;
            geoInRange = story.getLocations().isNear(mediaItem, kSearchDistanceFactor);
        }

        // The place-name check is a fallback, so an item with no coordinates can still join by
        // name.
        if (!geoInRange)
        {
            String placeName = mediaItem.getPlaceName();
            if (placeName != null)
            {
                geoInRange = story.getLocations().hasPlaceName(placeName);
            }
        }

        return geoInRange;
    }

    /**
     * See if the item at itemIndex can be added to the story.
     * @param story  Story we may join.
     * @param mediaItems All items in main grouping
     * @param itemIndex index of item to check
     * @param foundNearItem return value --set when one of the next two items is near the story and allowed the join.
    */
    static boolean canJoinStory(Story story, List<MediaItem> mediaItems, int itemIndex, boolean[] foundNearItem)
    {
        MediaItem mediaItem = mediaItems.get(itemIndex);
        if (isNearStory(story, mediaItem))
        {
            return true;
        }

        MediaItem nearItem = null;

        final int followingIndex = itemIndex + 1;
        MediaItem nextItem;
        if (followingIndex < mediaItems.size())
        {
            nextItem = mediaItems.get(followingIndex);
        }
        else
        {
            nextItem = null;
        }

        final int secondFollowingIndex = itemIndex + 2;
        MediaItem secondNextItem;
        if (secondFollowingIndex < mediaItems.size())
        {
            secondNextItem = mediaItems.get(secondFollowingIndex);
        }
        else
        {
            secondNextItem = null;
        }

        // A named or far away item joins only when one of the next two items is near the story.
        if ((story.hasLocationPlaceNames() && mediaItem.getPlaceName() != null) ||
            (story.hasGeoLocation() && mediaItem.hasGeoLocation() && !(distanceToStoryLocations(story, mediaItem) <= 22.5)))
        {
            if (nextItem != null && isNearStory(story, nextItem))
            {
                nearItem = nextItem;
            }
            else if (secondNextItem != null && isNearStory(story, secondNextItem))
            {
                nearItem = secondNextItem;
            }

            if (nearItem != null)
            {
                // Creation dates are in milliseconds, so this is 3,600,000 ms, one hour.
                final long kMaxTimeBetween = 3600 * 1000;

                // The gap is measured from the story's last item to the near item, not to the
                // current one.
                final long deltaTime = timeFromLastItem(story, nearItem);
                // 250 * 3.6 = 900 distance units per hour. A zero time gap gives an infinite
                // speed, which passes, unless the distance is also zero (NaN, which fails).
                if (deltaTime <= kMaxTimeBetween || speedFromLastItem(story, mediaItem) > 250. * 3.6)
                {
                    foundNearItem[0] = true;
                    return true;
                }
            }
            return false;
        }

        return true;
    }

    /**
     * This is the same rule as canJoinStory, applied to the batcher's current item and its next
     * two items. Unless the current item is near the story, it returns false when the batcher has
     * no next item.
     */
    static boolean canJoinStoryWindow(Story story, BufferedMediaItemProvider batcher, boolean[] foundNearItem)
    {
        final MediaItem firstItem = batcher.getMediaItem();
        if (isNearStory(story, firstItem))
        {
            return true;
        }
        // A named or far away item joins only when one of the next two items is near the story.
        if ((story.hasLocationPlaceNames() && firstItem.getPlaceName() != null) ||
                (story.hasGeoLocation() && firstItem.hasGeoLocation() && !(distanceToStoryLocations(story, firstItem) <= 22.5)))
        {
            MediaItem nextItem = batcher.getMediaItemAt(1);
            if (nextItem == null)
            {
                return false;
            }

            MediaItem secondNextItem = batcher.getMediaItemAt(2);

            MediaItem nearItem = null;
            if (isNearStory(story, nextItem))
            {
                nearItem = nextItem;
            }
            else if (secondNextItem != null && isNearStory(story, secondNextItem))
            {
                nearItem = secondNextItem;
            }

            if (nearItem != null)
            {
                final long kMaxTimeBetween = 3600 * 1000;

                final long deltaTime = timeFromLastItem(story, nearItem);
                if (deltaTime <= kMaxTimeBetween || speedFromLastItem(story, firstItem) > 250. * 3.6)
                {
                    foundNearItem[0] = true;
                    return true;
                }
            }
            return false;
        }

        return true;
    }

    /**
     * This returns false only when one of up to three following items on the first item's day is
     * more than 60 from location. A null location, a missing item or a day change ends the check
     * with true. Items without a location are skipped.
     */
    public static boolean isNearLocationCluster(BufferedMediaItemProvider batcher, Location location)
    {
        if (location == null)
        {
            return true;
        }

        MediaItem avgItem = batcher.getMediaItem();
        final int kMaxLength = 4;
        for (int itemIndex = 1; itemIndex <= kMaxLength - 1; itemIndex++)
        {
            MediaItem mediaItem = batcher.getMediaItemAt(itemIndex);
            if (mediaItem == null)
            {
                return true;
            }
            if (!MediaGroupLabels.isSameDay(avgItem.getCreationDate(), mediaItem.getCreationDate()))
            {
                break;
            }
            final Location thisLocation = mediaItem.getLocation();
            if (thisLocation != null && location.distanceTo(thisLocation) > 60.)
            {
                return false;
            }
        }
        return true;
    }

    /**
     *
     * Return the distance of the media item from the story's average location.
     *
     * @return location distance.
     */
    private static double distanceToStoryLocations(Story story, MediaItem mediaItem)
    {
        double distance = story.getLocations().distanceFactor(mediaItem.getLocation());
        return distance;
    }

    /**
     * The absolute difference is in milliseconds and does not depend on order. The story must have
     * a last item.
     */
    private static long timeFromLastItem(Story story, MediaItem mediaItem)
    {
        MediaItem lastItem = story.getLastItem();
        long difference = Math.abs(lastItem.getCreationDate().getTime() - mediaItem.getCreationDate().getTime());
        return difference;
    }

    private  static double speedFromLastItem(Story story, MediaItem mediaItem)
    {
        final long deltaTime = timeFromLastItem(story, mediaItem);
        // Milliseconds to hours, e.g. 5,400,000 ms gives 1.5 h.
        final double deltaHours = deltaTime / 3600000.;
        final double deltaDistance = distanceToStoryLocations(story, mediaItem);
        double speed = deltaDistance / deltaHours;
        return speed;
    }

}
