package com.gallavio.domain.service;

import android.graphics.Bitmap;
import android.widget.ImageView;

import io.reactivex.rxjava3.core.Maybe;

/**
 * Loads images from URLs into views or as bitmaps.
 */
public interface ImageLoader {

    /**
     * Display the image in the given view
     *
     * @param url the image URL
     * @param imageView the ImageView where to set the image
     */
    void display(String url, ImageView imageView, ImageLoadOptions options);

    /**
     * Load the image as a Bitmap
     *
     * @param url the image URL
     *
     * @return image loaded as Bitmap, or empty if nothing was loaded
     */
    Maybe<Bitmap> loadBitmap(String url, ImageLoadOptions options);

    /**
     * Display the cached image, or the placeholder if there is none, then load the image again
     *
     * @param url the image URL
     * @param imageView the ImageView where to set the image
     * @param invalidateCache invalidate the cached image, if found, before loading it again
     */
    void displayWithFallback(String url, ImageView imageView, ImageLoadOptions options, int placeholderId, boolean invalidateCache);
}
