// Stands in for ML Kit's image labeling entry point (ML Kit is not on Maven Central).
package com.google.mlkit.vision.label;

import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;

public final class ImageLabeling {

    private ImageLabeling() {
    }

    public static ImageLabeler getClient(ImageLabelerOptions options) {
        return new ImageLabeler(options.getConfidenceThreshold());
    }
}
