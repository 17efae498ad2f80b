// Stands in for ML Kit's face detector options (ML Kit is not on Maven Central). The builder's
// mode setters carry the names MLKitClientFaceDetector calls; the detector below has one mode.
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {

    final int[] modes;

    private FaceDetectorOptions(int[] modes) {
        this.modes = modes;
    }

    public static class Builder {
        private final int[] modes = new int[4];

        public Builder b(int mode) {
            modes[0] = mode;
            return this;
        }

        public Builder c(int mode) {
            modes[1] = mode;
            return this;
        }

        public Builder d(int mode) {
            modes[2] = mode;
            return this;
        }

        public Builder f(int mode) {
            modes[3] = mode;
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(modes.clone());
        }
    }
}
