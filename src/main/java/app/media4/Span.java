/*
 * One-dimensional interval. end is fixed at construction as start plus length.
 */
package app.media4;

public class Span {
    public float start;
    public float end;
    public float length;

    public Span(float start, float widgetSize) {
        this.start = start;
        this.length = widgetSize;
        this.end = start + widgetSize;
    }
}
