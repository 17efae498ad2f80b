/*
 * Holds one scored sample: a value, a scale, a signature and a coverage that is either given
 * directly or combined from several probabilities. getRank weights the value linearly, multiplies
 * it by scale and normalizes the result with fixed constants. The Scored getters return value as
 * both score and sharpness, and coverage as both weight and faces score.
 */
package app.media4;

import com.altarel.realtimes.Signature;

public class ScoreSample implements Scored {
    private float value;
    private float scale;
    private Signature signature;
    private float coverage;

    private static final float K0 = 0.77982056f;
    private static final float K1 = 0.16424336f;

    private static final float K2 = 15.829f;
    private static final float K3 = 9.119f;


    public ScoreSample(float value, float scale, Signature sig, float[] coverages) {
        this.value = value;
        this.scale = scale;
        this.signature = sig;
        // Coverages {0.5, 0.5} give 1 - 0.5 * 0.5 = 0.75; a null or empty array gives 0.
        this.coverage = combineValues(coverages);
    }

    private float normalize(float f) {
        return (f - K2) / K3;
    }

    @Override
    public float getScore() {
        return value;
    }

    public ScoreSample(float value, float scale, Signature sig, float coverage) {
        this.value = value;
        this.scale = scale;
        this.signature = sig;
        this.coverage = coverage;
    }

    @Override
    public float getRank() {
        // With value 1 and scale 1 the weighted score is 0.9440639, so the rank is (0.9440639 -
        // 15.829) / 9.119, about -1.632.
        return normalize(getWeightedScore());
    }

    public float getWeightedScore() {
        return (value * K1 + K0) * scale;
    }

    @Override
    public Signature getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return value + "\t" + (value * K1 + K0) + "\t" + scale + "\t" + getWeightedScore() + "\t" + getRank();
    }

    // Probability that at least one of the values applies: 1 - product of (1 - v)
    private float combineValues(float[] values) {
        float product = 1.f;
        if (values != null) {
            for (float t : values) {
                product *= 1 - t;
            }
        }
        return 1 - product;
    }

    @Override
    public float getWeight() {
        return coverage;
    }

    // PhotoAnalysis passes the sharpness as the value and the faces score as the coverage.
    @Override
    public float getSharpness() {
        return value;
    }

    @Override
    public float getFacesScore() {
        return coverage;
    }
}
