package com.altarel.IMP.imagemanager;

import androidx.annotation.NonNull;

import com.altarel.IMP.medialibrary.Story;
import com.altarel.util.URL;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

final class StoryUrlLoader
{
    @NonNull
    public static URL buildStoryUrl(@NonNull Story story, long version)
    {
        String templateID = null;

        if (story.isVideoStory())
        {
            templateID = "video";
        }
        else if (story.isPhotoCollage())
        {
            templateID = "collage";
        }
        else if (story.isStickeredPhoto())
        {
            templateID = "stickeredphoto";
        }
        else
        {
            throw new IllegalArgumentException();
        }

        try
        {
            return new URL("spi://" + templateID + "?pid=" + URLEncoder.encode(story.getPersistentID(), "UTF-8") + "&m=" + Long.toString(version));
        }
        catch (final UnsupportedEncodingException e)
        {
            // UTF-8 is a charset every Java platform must support, so this path is not expected to
            // run.
            throw new AssertionError(e);
        }
    }
}
