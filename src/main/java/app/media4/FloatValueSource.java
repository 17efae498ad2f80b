/*
 * Supplies a single float value on demand to whoever holds the source.
 */
package app.media4;

public interface FloatValueSource {
    public float getValue();
}
