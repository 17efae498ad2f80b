/*
 * A read-only view of the scoring values and the signature that curation code can read from an
 * item.
 */
package app.media4;

import com.altarel.realtimes.Signature;

public interface Scored
{
    public float getScore();
    public float getWeight();
    public float getRank();
    public Signature getSignature();
    public float getSharpness();
    public float getFacesScore();
}
