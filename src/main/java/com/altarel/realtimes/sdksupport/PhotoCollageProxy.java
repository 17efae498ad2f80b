package com.altarel.realtimes.sdksupport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The photos of a collage, as the SDK hands them to the collage editor.
 */
public class PhotoCollageProxy implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ArrayList<MediaItemProxy> mediaItems;

    public PhotoCollageProxy(List<MediaItemProxy> mediaItems) {
        this.mediaItems = new ArrayList<>(mediaItems);
    }

    public List<MediaItemProxy> getMediaItems() {
        return mediaItems;
    }
}
