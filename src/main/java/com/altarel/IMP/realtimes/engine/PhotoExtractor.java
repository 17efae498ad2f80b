package com.altarel.IMP.realtimes.engine;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import androidx.exifinterface.media.ExifInterface;

import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.compositor.VisualTrack;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Loads a photo of a story for drawing: decodes it no larger than the output needs, notes its
 * orientation, and on the GL thread uploads it into a texture, which it hands to its listener.
 */
public class PhotoExtractor {

    public interface TextureListener {
        void onTextureReady(int texture);
    }

    /**
     * How a picture is scaled into a frame: not at all, whole picture visible (fit), frame fully
     * covered (fill), covering a 4:3 box inside the frame, or covering the frame as a screen.
     */
    public enum Scaling {
        none,
        aspectFit,
        aspectFill,
        aspectFill43Box,
        aspectFillScreen
    }

    /**
     * Pictures whose long side is more than this many times the short side are panoramas.
     */
    private static final float EXTREME_ASPECT = 2.0f;

    private int maxWidth;
    private int maxHeight;
    private final TextureListener listener;
    private Bitmap bitmap;
    private int width;
    private int height;
    private int orientation;

    public PhotoExtractor(int maxWidth, int maxHeight, TextureListener listener) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.listener = listener;
    }

    public static float computeScale(Scaling scaling, float sourceWidth, float sourceHeight, float targetWidth, float targetHeight) {
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            return 1f;
        }
        float scaleX = targetWidth / sourceWidth;
        float scaleY = targetHeight / sourceHeight;
        switch (scaling) {
            case aspectFit:
                return Math.min(scaleX, scaleY);
            case aspectFill:
            case aspectFillScreen:
                return Math.max(scaleX, scaleY);
            case aspectFill43Box: {
                float boxWidth = Math.min(targetWidth, targetHeight * 4f / 3f);
                float boxHeight = boxWidth * 3f / 4f;
                return Math.max(boxWidth / sourceWidth, boxHeight / sourceHeight);
            }
            default:
                return 1f;
        }
    }

    public static boolean hasExtremeAspect(int width, int height) {
        if (width <= 0 || height <= 0) {
            return false;
        }
        return Math.max(width, height) > EXTREME_ASPECT * Math.min(width, height);
    }

    public static void deleteTexture(int texture) {
        GLES20.glDeleteTextures(1, new int[]{texture}, 0);
    }

    /**
     * Decodes photos of the track no larger than the given size.
     */
    public void preallocateForTrack(VisualTrack track, int width, int height) {
        maxWidth = width;
        maxHeight = height;
        for (TrackSection section : track.getSections()) {
            if (section instanceof VisualTrackSection && !((VisualTrackSection) section).isVideo()) {
                VisualTrackSection visual = (VisualTrackSection) section;
                if (hasExtremeAspect(visual.getWidth(), visual.getHeight())) {
                    // a panorama is drawn moving across, so it keeps more of its long side
                    maxWidth = Math.max(maxWidth, (int) (width * EXTREME_ASPECT));
                }
            }
        }
    }

    /**
     * Decodes the photo from the asset or, when there is none, the file path.
     */
    public void loadPhoto(AssetFileDescriptor asset, String path) throws IOException {
        release();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(asset, path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("not a picture: " + (path != null ? path : asset));
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / (options.inSampleSize * 2) >= maxWidth && bounds.outHeight / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        bitmap = decode(asset, path, options);
        if (bitmap == null) {
            throw new IOException("picture could not be decoded: " + (path != null ? path : asset));
        }
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        orientation = path != null ? readOrientation(path) : 0;
    }

    private static Bitmap decode(AssetFileDescriptor asset, String path, BitmapFactory.Options options) throws IOException {
        if (asset != null) {
            // the descriptor stays open for the caller; each decode reads from the start of the asset
            FileInputStream in = new FileInputStream(asset.getFileDescriptor());
            in.getChannel().position(asset.getStartOffset());
            return BitmapFactory.decodeStream(in, null, options);
        }
        return BitmapFactory.decodeFile(path, options);
    }

    private static int readOrientation(String path) {
        try {
            return new ExifInterface(path).getRotationDegrees();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * A black picture of the given size, for a section whose photo is missing.
     */
    public void createEmptyBitmap(int width, int height) {
        release();
        bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        orientation = 0;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The clockwise rotation, in degrees, the photo is shown with.
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * Uploads the picture into a new texture; runs on the thread whose GL context draws it.
     */
    public void uploadTexture() {
        if (bitmap == null) {
            throw new IllegalStateException("no photo loaded");
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        if (listener != null) {
            listener.onTextureReady(textures[0]);
        }
    }

    /**
     * Saves the middle of a panorama as a JPEG, cut to at most the given ratio of long side to
     * short side.
     */
    public void cropAndSave(String path, float maxAspect) throws IOException {
        if (bitmap == null) {
            throw new IllegalStateException("no photo loaded");
        }
        int cropWidth = width;
        int cropHeight = height;
        if (width > height * maxAspect) {
            cropWidth = (int) (height * maxAspect);
        } else if (height > width * maxAspect) {
            cropHeight = (int) (width * maxAspect);
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
        try (OutputStream out = new FileOutputStream(path)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            if (cropped != bitmap) {
                cropped.recycle();
            }
        }
    }

    public void release() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
