// Stands in for ML Kit's detected face (ML Kit is not on Maven Central): where it is in the image.
package com.google.mlkit.vision.face;

import android.graphics.PointF;
import android.graphics.Rect;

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

    /** A box around the face, two eye distances wide and tall around its mid point. */
    public Rect getBoundingBox() {
        return new Rect(Math.round(midPoint.x - eyesDistance), Math.round(midPoint.y - eyesDistance),
                Math.round(midPoint.x + eyesDistance), Math.round(midPoint.y + eyesDistance));
    }

    /** Null: the platform detector does not classify eyes or smiles. */
    public Float getLeftEyeOpenProbability() {
        return null;
    }

    public Float getRightEyeOpenProbability() {
        return null;
    }

    public Float getSmilingProbability() {
        return null;
    }

    /** The platform detector reports upright faces only. */
    public float getHeadEulerAngleZ() {
        return 0f;
    }
}
