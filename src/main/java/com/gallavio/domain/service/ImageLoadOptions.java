/*
 * Mutable flags for one image request. Every field starts off or zero, so a fresh instance
 * requests no changes.
 */
package com.gallavio.domain.service;

public class ImageLoadOptions {
    public boolean fit = false;
    public boolean centerInside = false;
    public boolean noCache = false;
    public boolean centerCrop = false;
    /**
     * Zero means no placeholder; PicassoImageLoader.applyOptions only sets a placeholder for a
     * non-zero resource id.
     */
    public int placeholderResId = 0;

    /**
     * Returns a new instance each call, so callers may change the flags without affecting other
     * requests.
     */
    public static ImageLoadOptions defaults() {
        return new ImageLoadOptions();
    }

}
