// Stands in for ML Kit's detected face (ML Kit is not on Maven Central): where it is in the image.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

public class Face {

    private final PointF midPoint;
    private final float eyesDistance;

    Face(PointF midPoint, float eyesDistance) {
        this.midPoint = midPoint;
        this.eyesDistance = eyesDistance;
    }

    public PointF getMidPoint() {
        return midPoint;
    }

    public float getEyesDistance() {
        return eyesDistance;
    }
}
