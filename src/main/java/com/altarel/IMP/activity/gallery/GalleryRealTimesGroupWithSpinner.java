package com.altarel.IMP.activity.gallery;

import com.altarel.IMP.medialibrary.RealTimesGroup;

/**
 * A story shown only as a spinner while it cannot play yet; the player skips its playback setup.
 */
public class GalleryRealTimesGroupWithSpinner extends RealTimesGroup {
    public GalleryRealTimesGroupWithSpinner(RealTimesGroup group) {
        super(group);
    }
}
