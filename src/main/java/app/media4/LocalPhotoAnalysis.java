/*
 * Holds one photo's sharpness, weight, signature and optional probabilities, and exposes them
 * through ScoredItem. The score is the raw sharpness. The threshold is a linear estimate from
 * sharpness and the stored weight, then normalized. The enabled flag comes from combining the
 * probabilities.
 */
package app.media4;

import com.altarel.realtimes.Signature;

public class LocalPhotoAnalysis implements ScoredItem {
    private float sharpness;
    private float weight;
    private Signature signature;
    private float[] probabilities;

    public LocalPhotoAnalysis(float sharpness, float weight, Signature signature, float[] probabilities) {
        this.sharpness = sharpness;
        this.weight = weight;
        this.signature = signature;
        this.probabilities = probabilities;
    }

    private float normalize(float x) {
        return (x - 15.829f) / 9.119f;
    }

    /**
     * Uses the weight field passed to the constructor, not the value getWeight derives from
     * probabilities.
     */
    private float estimate() {
        return (0.73f + sharpness * 0.157f) * weight;
    }

    @Override
    public float getScore() {
        return sharpness;
    }

    @Override
    public float getThreshold() {
        return normalize(estimate());
    }

    @Override
    public boolean isEnabled() {
        return getWeight() > 0.5f;
    }

    /**
     * With probabilities, returns one minus the product of their complements: {0.5, 0.5} gives 1 -
     * 0.25 = 0.75, which enables the item. An empty array gives 0, and null gives 1.
     */
    @Override
    public float getWeight() {
        if (probabilities != null) {
            float w = 1;
            for (float p : probabilities)
                w *= (1f - p);
            return 1f - w;
        }
        return 1;
    }

    @Override
    public Signature getSignature() {
        return signature;
    }

    @Override
    public String getLabel() {
        return "1c";
    }

    @Override
    public String toString() {
        return "LocalPhotoAnalysis [sharpness=" + sharpness + ", total=" + sharpness * weight + "]";
    }
}
