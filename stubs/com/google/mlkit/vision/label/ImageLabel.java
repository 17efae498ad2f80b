// Stands in for ML Kit's image label (ML Kit is not on Maven Central): a recognized thing and how
// sure the labeler is of it.
package com.google.mlkit.vision.label;

public class ImageLabel {

    private final String text;
    private final float confidence;

    public ImageLabel(String text, float confidence) {
        this.text = text;
        this.confidence = confidence;
    }

    public String getText() {
        return text;
    }

    public float getConfidence() {
        return confidence;
    }
}
