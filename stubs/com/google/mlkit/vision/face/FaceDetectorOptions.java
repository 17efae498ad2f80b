// Stands in for ML Kit's face detector options (ML Kit is not on Maven Central). The builder's
// mode setters carry ML Kit's names; the detector below has one mode.
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {

    public static final int PERFORMANCE_MODE_FAST = 1;
    public static final int PERFORMANCE_MODE_ACCURATE = 2;
    public static final int LANDMARK_MODE_NONE = 1;
    public static final int LANDMARK_MODE_ALL = 2;
    public static final int CLASSIFICATION_MODE_NONE = 1;
    public static final int CLASSIFICATION_MODE_ALL = 2;

    final int[] modes;

    private FaceDetectorOptions(int[] modes) {
        this.modes = modes;
    }

    public static class Builder {
        private final int[] modes = new int[4];
        private float minFaceSize = 0.1f;

        public Builder setPerformanceMode(int mode) {
            modes[0] = mode;
            return this;
        }

        public Builder setLandmarkMode(int mode) {
            modes[1] = mode;
            return this;
        }

        public Builder setClassificationMode(int mode) {
            modes[2] = mode;
            return this;
        }

        public Builder setContourMode(int mode) {
            modes[3] = mode;
            return this;
        }

        public Builder setMinFaceSize(float minFaceSize) {
            this.minFaceSize = minFaceSize;
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(modes.clone());
        }
    }
}
