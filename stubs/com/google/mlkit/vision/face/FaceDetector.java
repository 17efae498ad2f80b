// Stands in for ML Kit's on-device face detector (ML Kit is not on Maven Central): faces are found
// with the platform's android.media.FaceDetector.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class FaceDetector implements Closeable {

    private static final int MAX_FACES = 16;

    FaceDetector(FaceDetectorOptions options) {
    }

    public Task<List<Face>> process(InputImage image) {
        try {
            return Tasks.forResult(detect(image.getBitmapInternal()));
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    private static List<Face> detect(Bitmap source) {
        // The platform detector needs an RGB_565 bitmap of even width.
        int width = source.getWidth() - (source.getWidth() % 2);
        Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, width, source.getHeight())
                .copy(Bitmap.Config.RGB_565, false);
        android.media.FaceDetector.Face[] found = new android.media.FaceDetector.Face[MAX_FACES];
        int count = new android.media.FaceDetector(bitmap.getWidth(), bitmap.getHeight(), MAX_FACES)
                .findFaces(bitmap, found);
        List<Face> faces = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            PointF mid = new PointF();
            found[i].getMidPoint(mid);
            faces.add(new Face(mid, found[i].eyesDistance()));
        }
        return faces;
    }

    /** Nothing is held between calls. */
    @Override
    public void close() {
    }
}
