// Stands in for ML Kit's on-device image labeler (ML Kit and its labeling model are not on Maven
// Central). Without the model nothing in an image is recognized, so every image gets no labels.
package com.google.mlkit.vision.label;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.Collections;
import java.util.List;

public class ImageLabeler {

    private final float confidenceThreshold;

    ImageLabeler(float confidenceThreshold) {
        this.confidenceThreshold = confidenceThreshold;
    }

    public Task<List<ImageLabel>> process(InputImage image) {
        return Tasks.forResult(Collections.<ImageLabel>emptyList());
    }
}
