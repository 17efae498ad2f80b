/*
 * Static helpers that read image dimensions and move files by copying and then deleting, plus a
 * shared Storage check against the controller's current selection. Subclasses supply the rest of
 * the Storage methods.
 */
package com.gallavio.util;

import android.graphics.BitmapFactory;

import com.gallavio.client.controller.Controller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Utility methods for media operations
 */
public abstract class BaseMediaUtils implements Storage {

    public static ImageSize2 getImageSize(String fileName) {
        // Only decode the bounds of the image
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName.replace("file://", ""), options);

        ImageSize2 size = new ImageSize2(options.outWidth, options.outHeight);
        return size;
    }

    public static void moveFile(File input, File output) {
        try (InputStream in = new FileInputStream(input);
                OutputStream out = new FileOutputStream(output)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            // The source is deleted only after the whole copy has finished. Any exception is
            // logged rather than thrown, and in that case the input file stays in place.
            input.delete();
        } catch (Exception e) {
            Logger.errorWithCause("BaseMediaUtils", () -> "Failed to move file", e);
        }
    }

    @Override
    public boolean containsAnyId(Vector<Long> mediaIds) {
        // Returns true at the first id found in the controller's selected ids; an empty vector
        // yields false.
        for (Long id : mediaIds) {
            if (Controller.getInstance().getControllerState().getSelectedIds().contains(id)) {
                return true;
            }
        }
        return false;
    }
}
