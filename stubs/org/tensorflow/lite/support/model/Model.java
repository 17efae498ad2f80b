// Stand-in for the TensorFlow Lite support library's Model (served, but its interpreter is a native library that can't
// be loaded here, and the style server's TFLite models can't be had: its archive carries plain stand-in model files).
// A stand-in model file names what it does: a "predict" model turns a 1x256x256x3 picture into a 1x1x1x100 style
// bottleneck (the picture's mean red, green and blue, in turn); any other model is a transfer model: it blends the
// 1x512x512x3 content picture (its second input) half way towards the colour of the style's first three values.
package org.tensorflow.lite.support.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.MappedByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Model {

    public enum Device { CPU, NNAPI, GPU }

    public static class Options {
        private Options() {
        }

        public static class Builder {
            public Builder setDevice(Device device) {
                return this;
            }

            public Builder setNumThreads(int numThreads) {
                return this;
            }

            public Options build() {
                return new Options();
            }
        }
    }

    private final MappedByteBuffer data;
    private final String path;
    private final boolean predict;

    private Model(MappedByteBuffer data, String path) {
        this.data = data;
        this.path = path;
        byte[] bytes = new byte[data.remaining()];
        data.duplicate().get(bytes);
        predict = new String(bytes, StandardCharsets.UTF_8).contains("predict");
    }

    public static Model createModel(MappedByteBuffer byteModel, String modelPath, Options options) {
        return new Model(byteModel, modelPath);
    }

    public MappedByteBuffer getData() {
        return data;
    }

    public String getPath() {
        return path;
    }

    public int[] getOutputTensorShape(int outputIndex) {
        return predict ? new int[]{1, 1, 1, 100} : new int[]{1, 512, 512, 3};
    }

    public void run(Object[] inputs, Map<Integer, Object> outputs) {
        FloatBuffer out = floats(outputs.get(0));
        if (predict) {
            FloatBuffer picture = floats(inputs[0]);
            float[] mean = new float[3];
            for (int i = 0; i < picture.limit(); i++) mean[i % 3] += picture.get(i) * 3 / picture.limit();
            for (int i = 0; i < out.limit(); i++) out.put(i, mean[i % 3]);
        } else {
            FloatBuffer style = floats(inputs[0]);
            FloatBuffer content = floats(inputs[1]);
            for (int i = 0; i < out.limit(); i++) {
                out.put(i, (content.get(i) + Math.max(0f, Math.min(1f, style.get(i % 3)))) / 2);
            }
        }
    }

    public void close() {
    }

    private static FloatBuffer floats(Object buffer) {
        ByteBuffer bytes = ((ByteBuffer) buffer).duplicate().order(ByteOrder.nativeOrder());
        bytes.rewind();
        return bytes.asFloatBuffer();
    }
}
