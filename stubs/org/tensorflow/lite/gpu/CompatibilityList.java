// Stand-in for TensorFlow Lite's GPU compatibility list (tensorflow-lite-gpu, served, but its check runs in a native
// library that can't be loaded here): there is no GPU delegate, so the models run on the CPU.
package org.tensorflow.lite.gpu;

import java.io.Closeable;

public class CompatibilityList implements Closeable {

    public boolean isDelegateSupportedOnThisDevice() {
        return false;
    }

    @Override
    public void close() {
    }
}
