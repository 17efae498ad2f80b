/*
 * An item carrying a score, weight, threshold, label, signature and enabled flag.
 */
package app.media4;

import com.altarel.realtimes.Signature;

public interface ScoredItem {
    boolean isEnabled();
    float getScore();

    Signature getSignature();
    float getWeight();
    float getThreshold();
    String getLabel();
}
