package com.altarel.IMP.realtimes.compositor;

import com.altarel.util.URL;

/**
 * A cached video clip on the visual timeline: the part of its source between sourceStart and
 * sourceEnd plays between targetStart and targetEnd.
 */
public class ImageTrackSection extends VisualTrackSection {
    public ImageTrackSection(URL url, String label, int sourceStart, int sourceEnd, int targetStart, int targetEnd,
                             int width, int height) {
        super(url, label, MediaType.video, "video", width, height, sourceStart, sourceEnd, targetStart, targetEnd);
    }
}
