/*
 * Validates a list of photo media items and starts the animation editor activity for a result, and
 * separately works out the animation panel size from the first image's aspect ratio. When an
 * item's stored dimensions are missing, its size is read from the image file header, turned by
 * EXIF orientation, and falls back to a caller-supplied aspect ratio if nothing is known.
 */
package com.altarel.realtimes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.exifinterface.media.ExifInterface;

import com.altarel.IMP.animation.AnimationEditorOptions;
import com.altarel.IMP.ui.application.AnimationEditorActivity;

import java.io.IOException;
import java.util.List;

public class AnimationEditor {

    /**
     * Host activity that launches the editor and receives its result; it also supplies the default
     * cache directory.
     */
    private Activity activity;

    public AnimationEditor(Activity activity) {
        this.activity = activity;
    }

    private static int readOrientation(String imagePath) throws IOException {
        ExifInterface exifInterface = new ExifInterface(imagePath);
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        if (orientation == 0) { // Unknown images have 0 in this field
            orientation = ExifInterface.ORIENTATION_NORMAL;
        }
        return orientation;
    }

    private static Size getImageSizeFromUri(Uri uri) {
        Size size = null;

        if (isFileUri(uri)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes only the header so outWidth and outHeight are filled without loading pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(uri.getPath(), options);

            try {
                int orientation = readOrientation(uri.getPath());
                // EXIF orientations 5 to 8 rotate the image by a quarter turn, so stored width and
                // height swap; a stored 4000x3000 image with orientation 6 yields 3000x4000.
                if (orientation >= 5 && orientation <= 8) {
                    size = new Size(options.outHeight, options.outWidth);
                } else {
                    size = new Size(options.outWidth, options.outHeight);
                }
            } catch (IOException e) {
            }
        }

        return size;
    }

    private static boolean isFileUri(Uri uri) {
        // Only file-scheme URIs are measured, so content URIs leave the size null and the caller
        // uses the given aspect ratio.
        return uri != null && "file".equals(uri.getScheme());
    }


    /**
     * The animation panel gets its size from the given width and the aspect ratio of the first
     * image in the animation. If the size of that image is unknown, the given aspect ratio is used.
     *
     * @return Size of animation panel
     */
    @NonNull
    public static Size getAnimationSizeFromFirstImage(@NonNull MediaItem mediaItem, int width, float aspectRatio) {
        float widthFloat = width;
        // Fallback size, e.g. width 900 with aspectRatio 1.5 gives 900x600.
        Size animationPanelSize = new Size(width,  (int)(widthFloat / aspectRatio));

        Size size = new Size(mediaItem.getWidth(), mediaItem.getHeight());
        Uri uri = mediaItem.getAssetUri();
        // The file is read only for photos whose stored width or height is zero.
        if ((size.getWidth() == 0 || size.getHeight() == 0) && (mediaItem.getMediaType() == MediaType.PHOTO)) {
            size = getImageSizeFromUri(uri);
        }

        if (size != null && size.getWidth() != 0 && size.getHeight() != 0) {
            float aspectRatioFirst = ((float) size.getWidth() / size.getHeight());
            // Landscape keeps width and shrinks height: 4000x3000 with width 1000 gives 1000x750.
            // Otherwise the given width becomes the height: 3000x4000 gives 750x1000.
            if (aspectRatioFirst > 1) {
                animationPanelSize = new Size(width,  (int) (widthFloat / aspectRatioFirst));
            } else {
                animationPanelSize = new Size((int) (widthFloat * aspectRatioFirst), width);
            }
        }
        return animationPanelSize;
    }

    public void startAnimationEditor(@NonNull List<MediaItem> mediaItems, AnimationEditorOptions options, int requestCode) throws RealTimesException{
        // Count and type checks run before key validation, so a bad list fails first; accepted
        // counts are 2 to 30.
        if (mediaItems.size() < 2) {
            throw new RealTimesException("Error starting animationeditor: Minimal number of photos to create animatin is 2");
        }
        if (mediaItems.size() > 30) {
            throw new RealTimesException("Error starting animationeditor: Max number of photos in animation is 30");
        }

        for (MediaItem item: mediaItems) {
            if (item.getMediaType() != MediaType.PHOTO) {
                throw new RealTimesException("Error starting animationeditor: only photos can be used for creating animation");
            }
        }

        RealTimesSDK.validateKey();

        // Missing options get defaults, and a missing save directory becomes the app cache
        // directory.
        if (options == null) {
            options = new AnimationEditorOptions();
        }
        if (options.getSaveDir() == null){
            options.setSaveDir(activity.getCacheDir().getAbsolutePath());
        }

        Story story = new Story(StoryType.AD_HOC, mediaItems, "Animation");

        Intent intent = new Intent(activity, AnimationEditorActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("AnimationEditorOptions", options);
        intent.putExtra("AnimationEditorBundle", bundle);
        intent.putExtra("Story", story.toStoryProxy());
        intent.putExtra("SDK_VERSION", "5.1.3");
        intent.putExtra("SDK_STANDALONE", true);
        // The result comes back to the activity's onActivityResult under requestCode.
        activity.startActivityForResult(intent, requestCode);
    }
}
