package app.media4;

/**
 * The auto-enhance tone curve of a photo, built from its histogram.
 */
public class ColorFilter2 extends ToneCurveBuilder {
    public ColorFilter2(IntArrayMapper curveMapper) {
        super(curveMapper);
    }
}
